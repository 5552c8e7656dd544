/*
 * Relays a stream info result to the activity's track info dialog, and on an error keeps the
 * returned HTML for some result codes.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoTaskCallback implements StreamInfoTask.TrackListener {    // Receives the result of a stream info request
	final Radio264213 activity;
	final AudioItem audioItem;

	TrackInfoTaskCallback(Radio264213 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio264213.showTrackInfoDialog(activity, audioItem, streamInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Only results -1 and -3 store the HTML in lastBadHtml. Results -2 and any other code
		// leave it unchanged.
		switch (result) {
			case -1:
			case -3:
				activity.lastBadHtml = html;
				break;
			case -2:
			default:
				break;
		}
	}
}
