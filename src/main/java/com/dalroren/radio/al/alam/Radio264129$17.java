/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.dalroren.radio.al.alam;

final class Radio264129$17
	implements Runnable
{

	final Radio264129 this$0;
	final AudioItem item;

	Radio264129$17(Radio264129 radio264129, AudioItem audioitem)
	{
		super();
		this$0 = radio264129;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio264129.stopRefreshAnimation(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		// Same order as the lookup listener: build the text, set the flag, refresh the views, then
		// show dialog 2.
		Radio264129.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		Radio264129.refreshTrackInfoViews(this$0);
		this$0.showDialog(2);
	}
}
