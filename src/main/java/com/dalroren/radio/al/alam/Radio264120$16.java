/*
 * Shows looked-up track info for one AudioItem. It closes the progress dialog, resets the radio's
 * track fields and takes title and description from the item. Artist, album and year come from
 * trackInfo, or are empty strings when it is null, and then the dialog is prepared, the views are
 * updated and the track info dialog is shown.
 */
package com.dalroren.radio.al.alam;

final class Radio264120$16
	implements TrackInfoListener
{
	Radio264120$16( final Radio264120 Radio264120, final AudioItem audioItem )
	{
		radio = Radio264120;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		radio.removeDialog( PROGRESS_DIALOG );
		Radio264120.resetTrackInfo( radio );
		radio.trackInfoTitle = item.title;
		if ( null != trackInfo )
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
		Radio264120.prepareTrackInfoDialog( radio );
		radio.showingTrackInfo = true;
		Radio264120.updateTrackInfoViews( radio );
		radio.showDialog( TRACK_INFO_DIALOG );
	}

	final Radio264120 radio;
	final AudioItem item;

	/**
	 * Dialog ids passed to the activity's removeDialog and showDialog.
	 */
	static final int PROGRESS_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;
}
