package com.dalroren.radio.al.alam;

/** Passes stream info for the given audio item to the activity, and keeps the text of certain errors. */
final class ItemTrackListener implements StreamInfoReader.TrackListener {

	/** The Radio265020 activity instance to use when requesting the track info display. */
	private final Radio265020 radio;
	/** The AudioItem instance to use when requesting the track info display. */
	private final AudioItem item;

	/**
	 * The activity and item are kept so that each callback reports against the item this listener
	 * was created for.
	 */
	ItemTrackListener(final Radio265020 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onStreamInfo(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * Other error codes are dropped and leave lastBadHtml as it was.
	 */
	@Override public final void onError(final String badHtml, final int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			// Only error codes -3 and -1 keep their text in the activity
			radio.lastBadHtml = badHtml;
		}
	}
}
