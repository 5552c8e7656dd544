/*
 * Passes stream-info results for one AudioItem to Radio264126. Success goes to showStreamInfo
 * together with the item, and an error either stores its message in lastStreamError or is dropped.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoCallback implements StreamInfoTask.TrackListener {

	final Radio264126 radio;
	final AudioItem item;

	StreamInfoCallback(Radio264126 activity, AudioItem trackItem) {
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showStreamInfo(item, info);
	}

	@Override
	public final void onError(String info, int errorType) {
		// only error codes -3 and -1 keep their message
		if (errorType != -3 && errorType != -1) {
			return;
		}
		radio.lastStreamError = info;
	}
}
