/*
 * Passes stream info for one AudioItem to Radio264808.showTrackInfo. On error types -3 or -1 it
 * keeps the HTML in radio.lastBadHtml; other error types are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264808$15 implements StreamInfoTask.TrackListener {
	final Radio264808 radio;

	final AudioItem item;

	Radio264808$15(Radio264808 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio264808.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -3 || errorType == -1) {
			radio.lastBadHtml = html;
		}
	}
}
