/*
 * Forwards stream info for one audio item to the outer screen's showTrackInfo. On error, only
 * codes -3 and -1 keep the returned html in outer.lastHtml; any other code is ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio265014$15 implements StreamInfoFetcher.Callback {
	Radio265014$15(Radio265014 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int errCode) {
		if ((errCode == -3) || (errCode == -1))
			this.outer.lastHtml = html;
	}

	private final Radio265014 outer;

	private final AudioItem item;
}
