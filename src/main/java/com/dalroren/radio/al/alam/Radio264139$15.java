/*
 * Forwards stream info for one AudioItem from a StreamInfoTask back to the Radio264139 that
 * created it.
 */
package com.dalroren.radio.al.alam;

// Wird gebraucht, um Info innerhalb des StreamInfoTask zu holen
final class Radio264139$15
	implements StreamInfoTask.TrackListener
{
	final Radio264139 radio;
	final AudioItem item;

	Radio264139$15(Radio264139 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo stats) {
		Radio264139.access$3100(radio, item, stats);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML; all other errors are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
