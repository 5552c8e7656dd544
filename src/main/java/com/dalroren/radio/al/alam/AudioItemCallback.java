/*
 * Receives stream-info results for one AudioItem and passes them to the radio's showTrackInfo. For
 * error codes -3 and -1 it keeps the returned HTML in lastBadHtml and ignores every other code.
 */
package com.dalroren.radio.al.alam;

final class AudioItemCallback implements StreamInfoTask.TrackListener {
	final Radio264811 radio;
	final AudioItem item;

	AudioItemCallback(final Radio264811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int err) {
		switch (err) {
			case -3:
			case -1: {
				radio.lastBadHtml = html;
			}
			break;
		}
	}
}
