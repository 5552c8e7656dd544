/*
 * Runnable that shows an audio item's title and description with blank tag fields, replacing
 * dialog 3 with dialog 2 without muting audio.
 */
package com.dalroren.radio.al.alam;

/**
 * Runnable showing an audio item's info without tag data.
 */
final class Radio264225$17 implements Runnable 
{
	final Radio264225 radio;
	final AudioItem item;

	Radio264225$17(Radio264225 activity, AudioItem audioItem) 
	{
		radio = activity;
    	item = audioItem;
    }

	@Override
    public final void run() 
    {
    	radio.removeDialog(3);
    	radio.clearInfo();

    	radio.trackInfoTitle = item.title;
    	// Tag fields are set to empty strings rather than null, matching the listener's handling
    	// of missing info.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = ""; 
    	radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Change button to "Stop":
        radio.setButtonStop();
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
