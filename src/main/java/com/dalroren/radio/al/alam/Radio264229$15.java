/*
 * Listens for stream info for one AudioItem: results are passed to the radio together with that
 * item, while the error page HTML is kept on the radio for just two result codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264229$15 implements StreamInfoTask.TrackListener {
	final AudioItem item;

	final Radio264229 radio;

	Radio264229$15(Radio264229 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo trackInfo) {
		Radio264229.access$3100(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(final String lowerCaseHtml, final int playlistTrack) {
		// Only these two results keep the page content
		if (playlistTrack != -3 && playlistTrack != -1) {
			return;
		}
		this.radio.lastBadHtml = lowerCaseHtml;
	}
}
