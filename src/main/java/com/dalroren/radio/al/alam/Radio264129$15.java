/*
 * Forwards stream info for one audio item to Radio264129.showTrackInfo, and keeps the message of
 * some errors.
 */
package com.dalroren.radio.al.alam;

final class Radio264129$15 implements StreamInfoTask.TrackListener {

	final Radio264129 this$0;
	final AudioItem item;

	Radio264129$15(Radio264129 radio264129, AudioItem audioitem)
	{
		super();
		this$0 = radio264129;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo stream)
	{
		Radio264129.showTrackInfo(this$0, item, stream);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message in lastBadHtml; every other error is ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
