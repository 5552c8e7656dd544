/*
 * Fills the activity's track-info fields from a lookup result for one item, then shows the
 * track-info dialog.
 */
package com.dalroren.radio.al.alam;

final class Radio264129$16 implements TrackInfoListener {

	final Radio264129 this$0;
	final AudioItem item;

	Radio264129$16(Radio264129 radio264129, AudioItem audioitem)
	{
		super();
		this$0 = radio264129;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Radio264129.stopRefreshAnimation(this$0);
		this$0.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so values from an earlier track are not kept.
		if(info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		Radio264129.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		Radio264129.refreshTrackInfoViews(this$0);
		this$0.showDialog(2);
	}
}
