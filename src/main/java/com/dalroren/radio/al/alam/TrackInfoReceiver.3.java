/*
 * Track-info callback that fills the activity's fields from the item and from the info, then
 * refreshes the views and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Radio264232 radio;
	final AudioItem item;
	
	TrackInfoReceiver(Radio264232 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		
		radio.trackInfoTitle = item.title;
		
		// A null info still shows the dialog, with artist, album and year left empty and only the
		// item's title and description filled in.
		if(null != info)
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
		
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		
		// Here the dialog is prepared after the views are refreshed, the reverse of the order in
		// ShowTrackInfoTask.
		radio.prepareTrackInfoDialog();

		radio.showDialog(2);
	}
}
