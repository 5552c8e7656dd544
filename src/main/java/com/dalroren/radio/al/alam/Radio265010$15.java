package com.dalroren.radio.al.alam;

/**
 * Receives the stream info of an item.
 */
final class Radio265010$15 implements StreamLoader.TrackListener {

	final Radio265010 radio;
	final AudioItem item;

	Radio265010$15(Radio265010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo si) {
		radio.getStreamInfoForErrorDialog(item, si);
	}

	@Override
	public final void onError(String content, int responseCode) {
		// only the content of errors -3 and -1 is kept
		if (responseCode == -3
				|| responseCode == -1) {
			// Other codes leave lastHtml as it was, so it may still hold content from an earlier
			// error.
			radio.lastHtml = content;
		}
	}

};
