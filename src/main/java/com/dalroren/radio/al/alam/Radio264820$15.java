/*
 * Passes track-info events for one AudioItem on to Radio264820: the info is shown for that item,
 * and status codes -3 and -1 store the searched string in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264820$15 implements TrackManager.TrackListener
{
	final Radio264820 radio;
	final AudioItem item;
	
	Radio264820$15(final Radio264820 app, final AudioItem audioItem)
	{
		radio = app;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(StreamInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onStatusChanged(String lastStringToSearch, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1:
				radio.lastBadHtml = lastStringToSearch;
				break;
		}
	}
}
