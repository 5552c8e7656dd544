package com.dalroren.radio.al.alam;

final class Radio264806$15 implements StreamInfoTask.TrackListener {
	final Radio264806 outer;
	final AudioItem item;
	
	Radio264806$15(Radio264806 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    /** Called when {@link StreamInfoTask} completes successfully. */
	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

    /** Called when {@link StreamInfoTask} fails, with the HTML received and the status. */
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the failing HTML in lastBadHtml. Every other status is
		// ignored.
		switch (status) {
		case -3:
		case -1:
			// Keep the HTML that failed.
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
