/*
 * Passes stream callbacks for one AudioItem to Radio264150: stream info goes to showTrackInfo,
 * statuses -3 and -1 set lastFailedUrl, and any other status is dropped.
 */
package com.dalroren.radio.al.alam;

final class Radio264150$15 implements StreamInfoTask.TrackListener {
	final Radio264150 radio;
	final AudioItem item;

	Radio264150$15(Radio264150 radio_264150, AudioItem audioItem) {
		radio = radio_264150;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these status codes record the URL
		if (status == -3
						|| status == -1)
			radio.lastFailedUrl = url;
	}
}
