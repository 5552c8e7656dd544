/*
 * Forwards stream info for one audio item to the radio screen and keeps the raw page from certain
 * failed lookups.
 */
package com.dalroren.radio.al.alam;

final class Radio264131$15 implements StreamInfoTask.TrackListener {
	Radio264131$15(Radio264131 radio,AudioItem audioItem) {
		this.radio=radio;
		this.audioItem=audioItem;
	}
	final Radio264131 radio;
	final AudioItem audioItem;
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(audioItem,streamInfo);
	}
	@Override
	public final void onError(String html,int htmlCode) {
		// the page is only kept for these two error codes
		if( htmlCode==-3 || htmlCode==-1 ) {
			// Other error codes leave the previously stored page untouched.
			radio.lastBadHtml=html;
		}
	}
}
