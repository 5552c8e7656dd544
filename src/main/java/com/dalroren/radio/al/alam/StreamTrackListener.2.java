/*
 * Forwards fetched stream info for an item to the radio's showTrackInfo. On failure it keeps the
 * returned HTML in lastBadHtml only for status codes -3 and -1 and ignores every other code.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackListener implements StreamInfoFetcher.TrackListener {

	final Radio264148 radio;
	final AudioItem item;

	StreamTrackListener(Radio264148 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}
	}

}
