/*
 * Forwards stream info for one audio item to showTrackInfo; on an error, only status codes -3 and
 * -1 store the returned HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264219$15 implements StreamInfoTask.TrackListener {

	private final Radio264219 outer;
	private final AudioItem item;

	Radio264219$15(Radio264219 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = html;
		}
	}

}
