/*
 * Passes stream info for the captured AudioItem to Radio265004.showTrackInfo; for error codes -3
 * and -1 it stores the html in lastBadHtml and ignores other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio265004$15 implements StreamInfoTask.TrackListener
{
	final Radio265004 radio;
	final AudioItem item;
	
	Radio265004$15(Radio265004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
