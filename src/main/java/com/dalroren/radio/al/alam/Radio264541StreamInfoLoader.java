/*
 * Stream listener for one item. Success passes the item and StreamInfo on to radio.fetchTrackInfo,
 * and failure keeps the HTML in lastBadHtml for causes -3 and -1 only.
 */
package com.dalroren.radio.al.alam;

final class Radio264541StreamInfoLoader implements StreamInfoTask.TrackListener {
	
	final Radio264541 radio;
	final AudioItem item;
	
	Radio264541StreamInfoLoader(Radio264541 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.fetchTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int cause) {
		// Only causes -3 and -1 keep the failing HTML; all other causes are ignored.
		switch (cause) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
		}
	}
}
