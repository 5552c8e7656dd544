/*
 * Forwards stream info for one audio item to its radio screen's track display.
 */
package com.dalroren.radio.al.alam;

final class Radio264986$15 implements StreamInfoTask.TrackListener {
	private final AudioItem item;
	private final Radio264986 radio;

	Radio264986$15(final Radio264986 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String responseText, final int statusCode) {
		// Only codes -3 and -1 keep the response text in lastBadHtml; other codes leave it
		// unchanged.
		switch (statusCode) {
		case -3:
		case -1:
			this.radio.lastBadHtml = responseText;
			break;
		}
	}
}
