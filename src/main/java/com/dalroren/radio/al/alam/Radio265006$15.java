/*
 * Forwards stream info for one AudioItem to the outer screen's loadTrackInfo; on error it keeps
 * the bad HTML only for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio265006$15 implements StreamInfoTask.TrackListener {
	final Radio265006 outer;
	final AudioItem item;

	Radio265006$15(Radio265006 this$0, AudioItem val$item) {
		super();
		outer = this$0;
		item = val$item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.loadTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String badHtml, int code) {
		if (code != -3 && code != -1) {
			return;
		}
		outer.lastBadHtml = badHtml;
	}
}
