/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * leaving artist, album, year and Shoutcast empty, in the same step order as Radio264548$16.
 */
package com.dalroren.radio.al.alam;

final class Radio264548$17 implements Runnable
{
	final Radio264548 activity;
	final AudioItem item;

	Radio264548$17(Radio264548 paramAudioVisualizer, AudioItem paramAudioItem) {
		this.activity = paramAudioVisualizer;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio264548.resetTrackInfo(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Radio264548.updateTrackViews(activity);
		activity.showingTrackInfo = true;
		Radio264548.refreshTrackDisplay(activity);
		activity.showDialog(2);
	}
}
