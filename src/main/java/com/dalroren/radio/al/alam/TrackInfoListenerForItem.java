package com.dalroren.radio.al.alam;

/** Shows the track info dialog once the item's tags have been retrieved. */
final class TrackInfoListenerForItem implements TrackTagsListener
{
	final Radio265013 radio;
	final AudioItem item;

	TrackInfoListenerForItem(Radio265013 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTagsRetrieved(TrackTags temporaryTags)
	{
		// The waiting dialog and the failure toast are stopped first, so the failure toast does
		// not appear after tags have arrived.
		radio.removeDialog(3);
		// shut down runnable
		radio.shutDownUnableToGetInfoToastRunnable();
		// Use the tags when present, otherwise empty strings
		radio.trackInfoTitle = item.title;
		if (temporaryTags != null)
		{
			radio.trackInfoArtist = temporaryTags.artist;
			radio.trackInfoAlbum = temporaryTags.album;
			radio.trackInfoYear = temporaryTags.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoCacheUrlStrings();
		radio.showingTrackInfo = true;
		radio.setTrackInfoCacheStrings();
		// The dialog is shown last, after every trackInfo field and both caches have been set.
		radio.showDialog(2);
	}
}
