/*
 * Runnable that shows a track's details on the radio screen using only the item's title and
 * description: it closes dialog 3 and the progress indicator, fills the track fields, refreshes
 * the text and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoTask implements Runnable
{
	final Radio265017 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio265017 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();
		this.radio.dismissProgress();

		this.radio.trackInfoTitle = this.item.title;
		// There is no lookup result here, so the artist, album, year and shoutcast fields are
		// blanked.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.refreshTrackInfoText();

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);
	}
}
