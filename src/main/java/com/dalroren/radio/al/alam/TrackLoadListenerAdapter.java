/*
 * Passes stream info for its AudioItem on to Radio264123.showTrackInfo. Errors are otherwise
 * ignored; only codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class TrackLoadListenerAdapter implements StreamInfoTask.TrackListener {

	final Radio264123 radio;

	final AudioItem item;

	TrackLoadListenerAdapter(final Radio264123 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo participant) {
		radio.showTrackInfo(item, participant);
	}

	@Override
	public final void onError(final String html, final int errCode) {
		if ((errCode == -3) || (errCode == -1)) {
			radio.lastBadHtml = html;
		}
	}

}
