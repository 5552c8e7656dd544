/*
 * Runnable that shows the track info dialog for one AudioItem without any looked-up info. It fills
 * title and description from the item, blanks artist, album, year and shoutcast, then follows the
 * same prepare, update and show steps as the info listener.
 */
package com.dalroren.radio.al.alam;

final class Radio264120$17
implements Runnable
{
	Radio264120$17( final Radio264120 Radio264120, final AudioItem audioItem )
	{
		radio = Radio264120;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( PROGRESS_DIALOG );
		Radio264120.resetTrackInfo( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264120.prepareTrackInfoDialog( radio );
		radio.showingTrackInfo = true;
		Radio264120.updateTrackInfoViews( radio );
		radio.showDialog( TRACK_INFO_DIALOG );
	}

	final Radio264120 radio;
	final AudioItem item;

	static final int PROGRESS_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;
}
