/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo result, leaving
 * artist, album and year empty when the result is null, then closes dialog 3 and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264548$16 implements TrackInfoListener
{
	final Radio264548 activity;
	final AudioItem item;

	Radio264548$16(Radio264548 paramAudioVisualizer, AudioItem paramAudioItem) {
		this.activity = paramAudioVisualizer;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Radio264548.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the description comes from the item and never
		// from trackinfo.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Radio264548.updateTrackViews(activity);
		activity.showingTrackInfo = true;
		Radio264548.refreshTrackDisplay(activity);
		activity.showDialog(2);
	}
}
