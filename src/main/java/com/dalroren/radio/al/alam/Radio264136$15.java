/*
 * Forwards stream info for the captured item to the radio's gotStreamInfo; on error code -3 or -1
 * it stores the playlist URL in lastBadHtml, and any other code leaves the radio untouched.
 */
package com.dalroren.radio.al.alam;

final class Radio264136$15 implements StreamInfoTask.TrackListener {
	final Radio264136 radio;
	final AudioItem item;

	Radio264136$15(final Radio264136 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		radio.gotStreamInfo(this.item, info);
	}

	@Override
	public final void onError(final String playlistUrl, final int error) {
		// Only these two error codes remember the failing URL
		if (error == -3 || error == -1) {
			radio.lastBadHtml = playlistUrl;
		}
	}
}
