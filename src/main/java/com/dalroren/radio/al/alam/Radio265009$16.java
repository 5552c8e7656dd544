/*
 * Track info callback for one audio item. It closes dialog 3, ends the wait, copies the item's
 * title and description plus the artist, album and year (blank when info is null) into the owner,
 * applies them, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265009$16
implements TrackInfoListener
{
	final Radio265009					owner;
	final AudioItem						item;
	
	Radio265009$16(Radio265009 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog( 3 );
		owner.stopWaitingForTrackInfo();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// Set before refreshTrackInfoState here, whereas the Runnable fallback refreshes before
		// setting it.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();

		owner.showDialog( 2 );
	}
}
