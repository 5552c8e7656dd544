/*
 * Track-info callback for one AudioItem: it removes dialog 3, clears the owner's track-info state,
 * fills the title and description from the item and the other fields from trackInfo, refreshes the
 * views, sets showingTrackInfo and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackInfoListener implements TrackInfoListener
{
	final Radio264214 owner;
	final AudioItem item;

	RadioTrackInfoListener(Radio264214 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Radio264214.clearTrackInfoState(this.owner);
		
		this.owner.trackInfoTitle = this.item.c;
		if( trackInfo != null )
		{
			this.owner.trackInfoArtist = trackInfo.c;
			this.owner.trackInfoAlbum = trackInfo.d;
			this.owner.trackInfoYear = trackInfo.e;
		} else
		{
			// A null trackInfo blanks these three fields so no values from an earlier track
			// remain.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.d;
		Radio264214.updateTrackInfoViews(this.owner);
		
		this.owner.showingTrackInfo = true;
		
		Radio264214.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
