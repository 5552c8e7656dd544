/*
 * Shows the track-info dialog with only the AudioItem's title and description, blanking the other
 * fields, after closing dialog 3 and the progress message and cancelling the pending request.
 */
package com.dalroren.radio.al.alam;

final class Radio264820$17 implements Runnable
{
	final Radio264820 radio;
	final AudioItem item;
	
	Radio264820$17(final Radio264820 app, final AudioItem audioItem)
	{
		radio = app;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideProgressMessage();
		radio.cancelTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfoView();
		radio.trackInfoDialogOpen = true;
		radio.showDialog(2);
	}
}
