/*
 * Stream listener for one item. Success passes the item and StreamInfo to radio.showTrackInfo, and
 * failure stores the text in lastBadHtml for codes -3 and -1 only.
 */
package com.dalroren.radio.al.alam;

final class Radio265012StreamInfoCallback implements StreamInfoTask.TrackListener
{
	final Radio265012 radio;
	final AudioItem item;
	
	Radio265012StreamInfoCallback(Radio265012 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the URL in lastBadHtml. Other values are ignored.
		if (code == -3
				||
			code == -1)
		{
			radio.lastBadHtml = url;
		}
	}
}
