/*
 * Stream listener for one item. Success hands the item and StreamInfo to radio.showTrackInfo, and
 * failure keeps the returned data in lastBadHtml for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio264990StreamTrackListener implements StreamInfoTask.TrackListener {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990StreamTrackListener(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String data, final int respCode) {
		// Only response codes -3 and -1 keep the returned data in lastBadHtml; other errors are
		// ignored.
		if (respCode == -3
				|| respCode == -1) {
			radio.lastBadHtml = data;
		}
	}
}
