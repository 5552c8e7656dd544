/*
 * Runnable that shows the track-info dialog for one AudioItem using only the item's values; unlike
 * RadioTrackInfoListener it prepares the dialog before setting the fields, and artist, album, year
 * and shoutcast are always blank.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackInfoRunnable implements Runnable
{
	final Radio264214 owner;
	final AudioItem item;

	RadioTrackInfoRunnable(Radio264214 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		//then prepare track info
		Radio264214.clearTrackInfoState(this.owner);
		Radio264214.prepareTrackInfoDialog(this.owner);
		//repopulate, show views, and show dialog 
		this.owner.trackInfoTitle = this.item.c;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.d;
		Radio264214.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
