/*
 * Callback for one item's stream info fetch: on success it shows the track info on Radio265018,
 * and on error codes -3 and -1 it keeps the returned HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackListener implements StreamInfoFetcher.TrackListener {
	final Radio265018 radio;
	final AudioItem item;

	RadioTrackListener(Radio265018 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onSuccess(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.radio.lastBadHtml = html;
				break;
		}
	}
}
