/*
 * Forwards stream-info callbacks for one AudioItem to a Radio264120. Error codes -3 and -1 store
 * the html in radio.lastBadHtml, and other codes are ignored, while stream info goes to
 * showTrackInfo with the item.
 */
package com.dalroren.radio.al.alam;

final class Radio264120$15
	implements StreamInfoReader.TrackListener
{
	Radio264120$15( final Radio264120 Radio264120, final AudioItem audioItem )
	{
		radio = Radio264120;
		item = audioItem;
	}

	@Override
	public final void onError( final String html, final int code )
	{
		switch ( code )
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStreamInfo( final StreamInfo streamInfo )
	{
		Radio264120.showTrackInfo( radio, item, streamInfo );
	}

	final Radio264120 radio;
	final AudioItem item;
}
