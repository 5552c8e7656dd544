package com.dalroren.radio.al.alam;

/**
 * Passes track info for one AudioItem to Radio265013.
 */
final class TrackListenerForItem implements TrackInfoFetcher.Listener
{
	final Radio265013 radio;
	final AudioItem item;

	TrackListenerForItem(Radio265013 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		radio.showTrackInfo(item, track);
	}

	/** Records the received text when the code is -3 or -1. */
	@Override
	public final void onResponse(String html, int errorCode)
	{
		switch (errorCode)
		{
			// do nothing for other codes
			case -3:
			case -1:
				// Only the latest response is kept; each -3 or -1 overwrites the previous one.
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
