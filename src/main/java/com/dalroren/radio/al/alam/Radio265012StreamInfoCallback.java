package com.dalroren.radio.al.alam;

final class Radio265012StreamInfoCallback implements StreamInfoTask.TrackListener
{
	final Radio265012 radio;
	final AudioItem item;
	
	Radio265012StreamInfoCallback(Radio265012 arg1, AudioItem arg2)
	{
		this.radio = arg1;
		this.item = arg2;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String newFileName, int newIndex)
	{
		// Only indices -3 and -1 record the file name in lastBadHtml. Other values are ignored.
		if (newIndex == -3
				||
			newIndex == -1)
		{
			radio.lastBadHtml = newFileName;
		}
	}
}
