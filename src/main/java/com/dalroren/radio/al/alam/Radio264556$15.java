/*
 * Forwards stream-info results for one audio item to the radio screen. On error code -3 or -1 it
 * stores the error text in lastBadHtml, and it ignores all other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264556$15 implements StreamInfoReader.TrackListener {
	final Radio264556 radio;
	final AudioItem trackInfoItem;
	Radio264556$15(Radio264556 radio, AudioItem audioItem) {
		this.radio = radio;
		this.trackInfoItem = audioItem;
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.trackInfoItem, streamInfo);
	}
	@Override
	public final void onStreamError(String str, int i) {
		switch (i) {
		case -3:
		case -1:
			this.radio.lastBadHtml = str;
			return;
		default:
			return;
		}
	}
}
