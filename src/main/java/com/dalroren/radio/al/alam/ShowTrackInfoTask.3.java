/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, blanking the
 * other fields, refreshes the views and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoTask implements Runnable
{
	final Radio264232 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio264232 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.prepareTrackInfoDialog();
		// Artist, album, year and shoutcast are set to empty strings so values from a previous
		// track are not shown.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
