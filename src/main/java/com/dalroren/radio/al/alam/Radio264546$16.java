/*
 * When track info for one audio item arrives, removes dialog 3, fills the activity's track-info
 * fields and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264546$16 implements TrackInfoListener {
	final AudioItem item;
	final Radio264546 activity;
	
	Radio264546$16(Radio264546 this$0, AudioItem audioItem) {
		this.activity = this$0;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Radio264546.access$5200(activity);
		activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null; the title
		// and description always come from the item, and the shoutcast field is cleared either
		// way.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Radio264546.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio264546.access$5400(activity);
		activity.showDialog(2);
	}
}
