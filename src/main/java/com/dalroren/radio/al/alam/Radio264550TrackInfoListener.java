/*
 * Shows fetched track info for one AudioItem. The title and description come from the item, and
 * artist, album and year come from the TrackInfo. Dialog 2 opens after the fields are refreshed.
 */
package com.dalroren.radio.al.alam;

final class Radio264550TrackInfoListener implements TrackInfoListener
{
	final Radio264550 radio;
	final AudioItem item;

	Radio264550TrackInfoListener(Radio264550 radio264550, AudioItem audioItem) {
		radio = radio264550;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.dismissProgress();

		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with only the title and description filled in.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();

		radio.showingTrackInfo = true;
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
}
