/*
 * Listener that passes one item's stream info to the radio screen for display.
 */
package com.dalroren.radio.al.alam;

final class Radio264217$15 implements StreamInfoTask.TrackListener {
	final Radio264217 radio;
	final AudioItem item;

	Radio264217$15 (Radio264217 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int error) {
		// Codes -3 and -1 keep the raw response in lastBadHtml; other codes are ignored.
		switch(error) {
			case -3:
			case -1:
				radio.lastBadHtml = response;
				break; }
	}
}
