/*
 * Relays stream-info results for one AudioItem to the activity. On success the item and its info
 * go to showTrackInfo, while an error only stores the received page.
 */
package com.dalroren.radio.al.alam;

final class TrackStreamInfoListener implements StreamInfoTask.TrackListener {
    final Radio264809 radio;
    final AudioItem item;
    
    TrackStreamInfoListener(Radio264809 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

	@Override
	public final void onError(String badHtml, int status) {
		// only the statuses -3 and -1 keep the received page
		switch(status) {
		case -3:
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		// For any other status, lastBadHtml keeps its previous value.
		default:
			break;
		}
	}
}
