/*
 * Receives fetched track details for one audio item and shows them in the radio screen's
 * track-info dialog, together with the item's own title and description. Artist, album and year
 * come from the result, or are set empty when the result is null; progress is hidden before dialog
 * 2 is shown.
 */
package com.dalroren.radio.al.alam;

final class TrackDetailsListener implements TrackInfoListener
{

	final Radio264805 radio;
	final AudioItem item;
		
	TrackDetailsListener(Radio264805 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{

        radio.removeDialog(3);
        radio.showTrackInfo();
        radio.trackInfoTitle = item.title;
        
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeDialog_track();
        radio.showingTrackInfo = true;
        radio.hideProgress();
        radio.showDialog(2);
	}

}
