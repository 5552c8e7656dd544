/*
 * Hands stream info for one audio item on to the radio screen, and keeps the error text in
 * lastBadHtml for error codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class TrackListenerImpl implements StreamInfoTask.TrackListener {
	final Radio264983       radio;
	final AudioItem item;

	TrackListenerImpl(final Radio264983       radio,
					  final AudioItem item) {
		this.radio         = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo result) {
		radio.handleStreamInfo(item, result);
	}

	@Override
	public final void onError(final String result, final int errorCode) {
		// Any other error code is dropped without effect.
		if (errorCode == -3 ||
			errorCode == -1) {

			radio.lastBadHtml = result;
		}
	}
}
