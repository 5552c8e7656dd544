/*
 * Stream listener bound to one item. Success forwards the item and its StreamInfo to
 * radio.showTrackInfo, and failure stores the HTML in radio.lastHtml only for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio264554StreamTrackListener implements StreamInfoTask.TrackListener {
	final Radio264554 radio;
	final AudioItem audioItem;

	Radio264554StreamTrackListener(Radio264554 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int resourceCode) {
		// Any other result code is dropped, so lastHtml keeps the earlier response.
		if ((resourceCode != -3) && (resourceCode != -1)) {
			return; // Only the responses with result codes -3 and -1 are kept
		}
		radio.lastHtml = html;
	}
}
