/*
 * Runnable that removes dialog 3, shows the track info, hides progress, and fills the radio's
 * track-info fields from the audio item's title and description only. Artist, album, year and
 * shoutcast are set empty before dialog 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable
{

	final Radio264805 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio264805 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public void run() {
        radio.removeDialog(3);
        radio.showTrackInfo();
        radio.hideProgress();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeDialog_track();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
		
	}
}
