/*
 * Shows track info for one audio item using only its own title and description, with artist,
 * album, year and shoutcast fields blank, replacing dialog 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264546$17 implements Runnable {
	final AudioItem item;
	final Radio264546 activity;
	
	Radio264546$17(Radio264546 this$0, AudioItem audioItem) {
		this.activity = this$0;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio264546.access$5200(activity);
		Radio264546.access$5400(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Radio264546.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
