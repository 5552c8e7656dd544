package com.dalroren.radio.al.alam;

/**
 * Receives the stream information requested for an item.
 */
final class StreamInfoCallback implements StreamInfoFetcher.TrackListener {
	final Radio264137 radio;
    final AudioItem item;
    StreamInfoCallback(Radio264137 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override public final void onStreamInfo(StreamInfo trackInfo) {
        Radio264137.showTrackInfo(radio, item, trackInfo);
    }
	@Override
	public final void onStreamError(String rawData, int responseCode) {
		// Only codes -3 and -1 keep rawData. Other codes leave lastBadHtml unchanged.
		switch (responseCode) {
		case -3:
		case -1:
			// Keep the raw data for these error codes.
			radio.lastBadHtml = rawData;
			break;
		default:
			break;
		}
	}
}
