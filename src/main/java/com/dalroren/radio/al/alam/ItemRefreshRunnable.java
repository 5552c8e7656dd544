/*
 * Copies one AudioItem's title and description into the Radio265013 track info fields, blanks
 * artist, album, year and shoutcast, then opens dialog 2 in place of dialog 3.
 */
package com.dalroren.radio.al.alam;

/** Shows the track info dialog with only the item's own title and description. */
final class ItemRefreshRunnable implements Runnable
{
	final Radio265013 radio;
	final AudioItem item;

	@Override
	final public void run()
	{
		radio.removeDialog(3);
		radio.shutDownUnableToGetInfoToastRunnable();
		// The cached strings are set before the fields change, while the URL strings are set only
		// after them.
		radio.setTrackInfoCacheStrings();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoCacheUrlStrings();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

    ItemRefreshRunnable(Radio265013 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
