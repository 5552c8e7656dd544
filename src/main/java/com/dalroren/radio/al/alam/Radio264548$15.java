/*
 * Listener holding one audio item for Radio264548: stream info goes to showTrackInfo with that
 * item, and error codes -1 and -3 keep the message in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264548$15 implements StreamInfoTask.TrackListener
{
	final Radio264548 activity;
	final AudioItem item;

	Radio264548$15(Radio264548 paramAudioVisualizer, AudioItem paramAudioItem) {
		this.activity = paramAudioVisualizer;
		this.item = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		switch (paramInt)
		{
		case -3:
		case -1:
			activity.lastBadHtml = paramString;
			return;
		// Code -2 and any other code leave the activity unchanged.
		case -2:
		default:
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(this.item, streamInfo);
	}
}
