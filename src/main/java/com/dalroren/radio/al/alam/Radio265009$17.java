/*
 * Runnable for one audio item. It closes dialog 3, stops the wait, fills the owner's track fields
 * with the item's title and description and blanks for the rest, applies them, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265009$17
implements Runnable
{
	final Radio265009					owner;
	final AudioItem						item;

	Radio265009$17(Radio265009 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog( 3 );
		owner.stopWaitingForTrackInfo();
		owner.refreshTrackInfoState();

		// clear previous track info values
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;

		owner.showDialog( 2 );
	}
}
