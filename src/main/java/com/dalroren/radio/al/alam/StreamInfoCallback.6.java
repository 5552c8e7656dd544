/*
 * Stream-info listener that passes a result and its item to the radio's showTrackInfo; on error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoCallback implements StreamInfoTask.TrackListener
{
	final Radio265017 radio;
	final AudioItem item;

	StreamInfoCallback(Radio265017 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		if (error == -3 || error == -1)
		{
			this.radio.lastBadHtml = html;
		}
	}
}
