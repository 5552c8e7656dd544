/*
 * Track-info listener that fills the radio's track fields from the item and the lookup result,
 * then refreshes the text, dismisses progress and opens dialog 2 after closing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio265017 radio;
	final AudioItem item;

	TrackInfoCallback(Radio265017 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();

		this.radio.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfoText();

		this.radio.showingTrackInfo = true;

		this.radio.dismissProgress();

		this.radio.showDialog(2);
	}
}
