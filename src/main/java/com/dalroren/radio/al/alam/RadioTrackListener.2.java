package com.dalroren.radio.al.alam;

/**
 * Track listener for an audio item of Radio264149.
 */
final class RadioTrackListener implements StreamInfoReader.TrackListener {
	// Fields
	/** Radio activity */
	final Radio264149 radio;
	/** Descriptor for streaming track */
	final AudioItem item;
	
	// Constructor
	/**
	 * Track listener for an audio item of Radio264149.
	 *
	 * @param radio Radio activity field
	 * @param item Descriptor for streaming track
	 */
	RadioTrackListener(Radio264149 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Methods
	@Override
	public final void onStreamInfo(StreamInfo startStream) {
		Radio264149.showTrackInfo(radio, item, startStream);
	}

	@Override
	public final void onError(String htmlCode, int code) {
		// Only codes -3 and -1 are recorded
		if (code != -3 && code != -1) {
			return;
		}
		// Only the most recent recorded text is kept; each new one overwrites the last.
		radio.lastBadHtml = htmlCode;
	}
}
