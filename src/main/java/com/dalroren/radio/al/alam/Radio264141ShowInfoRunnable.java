/*
 * Shows only the item's own title and description as track info, with the other fields blank. It
 * first removes dialog 3 and the working indicator and pauses playback, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264141ShowInfoRunnable implements Runnable
{
	final Radio264141 radio;
	final AudioItem item;

	Radio264141ShowInfoRunnable(Radio264141 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissWorking();
		radio.pausePlayback();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoStrings();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
