/*
 * Receives stream info for one AudioItem and passes the item and the result to
 * Radio264542.access$3100. An error with code -3 or -1 keeps its HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264542$15 implements StreamInfoTask2.Callback {
	final Radio264542 this$0;
	final AudioItem val$item;

	Radio264542$15(Radio264542 paramRadio, AudioItem paramAudioItem) {
		this.this$0 = paramRadio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(TrackInfo2 info) {
		Radio264542.access$3100(this.this$0, this.val$item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored, and lastBadHtml keeps its earlier value.
		if ((errorCode != -3) && (errorCode != -1)) {
			return;
		}
		this.this$0.lastBadHtml = html;
	}
}
