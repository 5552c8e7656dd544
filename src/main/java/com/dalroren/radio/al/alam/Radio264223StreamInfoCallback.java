/*
 * Stream listener for one captured item. Success passes the item and StreamInfo to
 * radio.showTrackInfo, and failure stores badResponse in lastBadHtml for codes -3 and -1 only.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows stream info for the captured item and keeps error responses only for selected codes.
 */
final class Radio264223StreamInfoCallback implements StreamInfoTask.TrackListener {

	final Radio264223 radio;
	final AudioItem item;
	
	Radio264223StreamInfoCallback(Radio264223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String badResponse, int code)
    {
		// Only codes -3 and -1 store the response.
		if (code != -3 && code != -1) {
			// Example: code 0 returns here, and the earlier lastBadHtml stays.
			return;
		}
		radio.lastBadHtml = badResponse;
    }

}
