/*
 * Shows track info for one AudioItem: it removes dialog 3, ends pending track-info work, fills the
 * activity's trackInfo fields, closes the old info dialog and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264146$16
implements TrackInfoListener {

	final private Radio264146 activity;
	final private AudioItem item;

	Radio264146$16(Radio264146 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.killPendingTrackInfo();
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.closeTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.removePlayingDialogs();
		activity.showDialog(2);
	}
}
