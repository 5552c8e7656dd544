/*
 * Runnable that shows track info taken from the AudioItem alone: it closes dialog 3 and the
 * progress indicator, fills title and description, blanks the other fields, then refreshes and
 * opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264550ShowTrackInfoTask implements Runnable
{
	final Radio264550 radio;
	final AudioItem item;

	Radio264550ShowTrackInfoTask(Radio264550 radio264550, AudioItem audioItem) {
		radio = radio264550;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissProgress();
		radio.updateTrackInfoState();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
