/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blanked.
 */
package com.dalroren.radio.al.alam;

final class Radio264986$17 implements Runnable {
	private final AudioItem item;
	private final Radio264986 radio;

	Radio264986$17(final Radio264986 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoRequest();
		// Here the dialog is prepared before the fields are set, unlike in Radio264986$16.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
