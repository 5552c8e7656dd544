/*
 * Passes stream info for one audio item to the activity, which shows the info alongside that item.
 */
package com.dalroren.radio.al.alam;

final class Radio264108$15 implements StreamInfoTask.TrackListener {
	final Radio264108 outer;
	final AudioItem item;
    
    Radio264108$15(Radio264108 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	// StreamInfoTask.TrackListener
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String result, int id) {
		// Only ids -3 and -1 keep their result text on the activity; other errors are dropped.
		if (id == -3 || id == -1) {
			// Save error for later
			outer.lastBadHtml = result;
		}
	}
}
