/*
 * Fills the activity's track-info fields for one audio item when track info arrives, then replaces
 * dialog 3 with dialog 2, switches the button to stop and mutes audio.
 */
package com.dalroren.radio.al.alam;

/**
 * Listener for the track info of an audio item.
 */
final class Radio264225$16 implements TrackInfoListener 
{
	final Radio264225 radio;
	final AudioItem item;

	Radio264225$16(Radio264225 activity, AudioItem audioItem) 
	{
		radio = activity;
    	item = audioItem;
    }

	@Override
    public final void onTrackInfo(TrackInfo info) 
    {
    	radio.removeDialog(3);
    	radio.clearInfo();

        radio.trackInfoTitle = item.title;
        // A null info still shows the dialog: artist, album and year become empty strings, so only
        // the item's own title and description are filled.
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
        // Change button to "Stop":
        radio.setButtonStop();
        
        radio.showingTrackInfo = true;
        radio.muteAudio();
        radio.showDialog(2);
    }

}
