/*
 * Forwards stream info for one AudioItem to Radio264119.showTrackInfo; for error codes -3 and -1
 * it stores the response HTML in lastBadHtml, and it ignores all other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264119$15 implements StreamInfoFetcher.TrackListener {
	final Radio264119 radio;
	final AudioItem item;
	
	Radio264119$15(final Radio264119 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
		
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String html, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Keep the response body for these error codes.
		this.radio.lastBadHtml=html;
	}
}
