/*
 * Shows fetched track info for an audio item on the Radio264141 screen. It removes dialog 3 and
 * the working indicator, fills the track-info fields from the item and the result, pauses playback
 * and shows dialog 2. A null result leaves artist, album and year empty.
 */
package com.dalroren.radio.al.alam;

final class Radio264141InfoListener implements TrackInfoListener
{
	final Radio264141 radio;
	final AudioItem item;

	Radio264141InfoListener(Radio264141 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.dismissWorking();

		radio.trackInfoTitle = item.title;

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
		// Runs after every field is set, so it applies this result and not the previous track's.
		radio.applyTrackInfoStrings();
		radio.showingTrackInfo = true;
		radio.pausePlayback();
		radio.showDialog(2);
	}
}
