package com.dalroren.radio.al.alam;

final class AudioItemCallback implements StreamInfoFetcher.TrackListener {
	final Radio264811 radio;
	final AudioItem item;

	AudioItemCallback(final Radio264811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamInfo streamInfo) {
		radio.showIapIfFirstTime(item, streamInfo);
	}

	@Override
	public final void onPlaybackError(String html, int err) {
		// Only codes -3 and -1 keep the html. Other codes are ignored.
		switch (err) {
			case -3:
			case -1: {
				radio.lastBadHtml = html;
			}
			break;
		}
	}
}
