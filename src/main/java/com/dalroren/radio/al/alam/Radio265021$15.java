/*
 * Stream info callback for one audio item: success shows the info through the outer object's
 * showTrackInfo, and an error with code -3 or -1 saves the HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio265021$15 implements StreamInfoTask.TrackListener {
	final Radio265021 outer;

	Radio265021$15(Radio265021 radio265021, AudioItem audioItem) {
		outer = radio265021;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if ((statusCode == -3) || (statusCode == -1)) {
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
}
