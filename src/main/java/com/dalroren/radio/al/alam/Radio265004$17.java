/*
 * Does the same as Radio265004$16 with a null TrackInfo: it removes dialog 3, takes the title and
 * description from the captured AudioItem, blanks the other fields and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265004$17 implements Runnable
{
	final Radio265004 radio;
	final AudioItem item;
	
	Radio265004$17(Radio265004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.resetTrackInfoDisplay();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
