/*
 * Forwards stream info for one AudioItem to the owning Radio264117 through onStreamInfoReceived.
 */
package com.dalroren.radio.al.alam;

final class Radio264117$15 implements StreamInfoTask.TrackListener {
	final Radio264117 owner;
	final AudioItem audioItem;

	Radio264117$15(Radio264117 radio264116, AudioItem audioitem) {
		owner = radio264116;
		audioItem = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		owner.onStreamInfoReceived(audioItem, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 set owner.streamError; any other code is ignored.
		if (i != -3 && i != -1) {
			return;
		}
		owner.streamError = s;
	}
}
