package com.dalroren.radio.al.alam;

import com.dalroren.radio.al.alam.StreamInfoTask.TrackListener;

/**
 * Implements the track information listener for the main Activity.
 */
final class Radio264116StreamListener implements TrackListener {

	final Radio264116 outer;
	private final AudioItem item;
	
	Radio264116StreamListener(Radio264116 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio264116.access$3100(outer, item, streamInfo);
	}
	
	// Keeps the raw response for the codes -3 and -1.
	@Override
	public final void onError(String streamTrackInfo, int httpResponseCode) {
		// Only codes -3 and -1 store the raw text in lastBadHtml. Any other code leaves the
		// previous value in place.
		if (httpResponseCode == -3 || httpResponseCode == -1)
			outer.lastBadHtml = streamTrackInfo;
	}
}
