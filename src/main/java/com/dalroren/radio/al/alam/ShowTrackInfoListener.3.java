/*
 * Receives stream info for one audio item and hands it to the owner to show. On error, only
 * statuses -3 and -1 keep the returned HTML in owner.lastBadHtml; other statuses are ignored.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog.
 */
final class ShowTrackInfoListener implements StreamInfoLoader.TrackListener {
	final Radio264813 owner;
	final AudioItem item;

	ShowTrackInfoListener(Radio264813 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
