/*
 * Fills Radio265004's track-info fields and, after removing dialog 3, shows dialog 2. Title and
 * description come from the captured AudioItem. A null TrackInfo blanks artist, album and year,
 * and the shoutcast field is always blanked.
 */
package com.dalroren.radio.al.alam;

final class Radio265004$16 implements TrackInfoListener
{
	final Radio265004 radio;
	final AudioItem item;
	
	Radio265004$16(Radio265004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.resetTrackInfoDisplay();

		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
