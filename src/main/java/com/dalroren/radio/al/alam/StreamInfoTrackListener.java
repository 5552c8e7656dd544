/*
 * Passes stream info for an item to the radio, and keeps a message as its stream error text only
 * for codes -3 and -1, ignoring other codes.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoTrackListener implements StreamInfoReader.TrackListener {

	final Radio264549 radio;
	final AudioItem item;

	StreamInfoTrackListener(Radio264549 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.handleStreamInfo(item, streamInfo);
	}
	
	@Override
	public final void onMessage(String message, int code) {
		if (code == -3 || code == -1) {
			radio.streamErrorMessage = message;
		}
	}
}
