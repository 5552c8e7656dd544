/*
 * Fills Radio264820's track-info fields from the given AudioItem and the fetched TrackDetails,
 * then closes dialog 3 and the progress message and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264820$16 implements TrackInfoListener
{
	final Radio264820 radio;
	final AudioItem item;
	
	Radio264820$16(final Radio264820 app, final AudioItem audioItem)
	{
		radio = app;
		item = audioItem;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		radio.removeDialog(3);
		radio.hideProgressMessage();
		radio.trackInfoTitle = item.title;
		// Without details, artist, album and year are set to empty strings so no values from an
		// earlier item remain.
		if (details != null)
		{
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfoView();
		radio.trackInfoDialogOpen = true;
		radio.cancelTrackInfoRequest();
		radio.showDialog(2);
	}
}
