/*
 * Relays track lookups back to radio: stream info goes to showTrackInfo for this item, while
 * errors only store the page as described below.
 */
package com.dalroren.radio.al.alam;

final class Radio264130TrackListener implements TrackListener {

	Radio264130TrackListener(Radio264130 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the received page
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
	
	final Radio264130 radio;
	final AudioItem item;
}
