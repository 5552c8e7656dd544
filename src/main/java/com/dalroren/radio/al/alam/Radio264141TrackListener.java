/*
 * Passes fetched stream info for the item to Radio264141.showTrackInfo. On failure it keeps the
 * returned HTML only for codes -3 and -1 and ignores every other code.
 */
package com.dalroren.radio.al.alam;

final class Radio264141TrackListener implements StreamInfoFetcher.TrackListener
{
	final Radio264141 radio;
	final AudioItem item;

	Radio264141TrackListener(Radio264141 radio, AudioItem item)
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
	public final void onFailure(String html, int code)
	{
		if (code == -3 || code == -1)
		{
			radio.lastFailedHtml = html;
		}
	}
}
