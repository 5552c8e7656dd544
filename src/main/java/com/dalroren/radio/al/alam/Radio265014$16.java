/*
 * Fills the outer screen's track-info fields when track info arrives for one audio item, then
 * shows dialog 2. Dialog 3 and the loading dialog are closed first. Title and description always
 * come from the item, while artist, album and year come from trackInfo, or become empty when it is
 * null. updateTrackInfo runs only after every field is set.
 */
package com.dalroren.radio.al.alam;

	final class Radio265014$16 implements TrackInfoListener {
		Radio265014$16(Radio265014 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.outer.removeDialog(3);
			this.outer.dismissLoadingTrackInfoDialog();
			this.outer.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.outer.trackInfoArtist = trackInfo.artist;
				this.outer.trackInfoAlbum = trackInfo.album;
				this.outer.trackInfoYear = trackInfo.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.updateTrackInfo();
			this.outer.showingTrackInfo = true;
			this.outer.adjustSystemBars();
			this.outer.showDialog(2);
		}

		private final Radio265014 outer;

		private final AudioItem item;
	}
