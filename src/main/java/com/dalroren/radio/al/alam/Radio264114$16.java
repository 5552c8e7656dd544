/*
 * Fills the radio's track-info fields from the AudioItem and the TrackInfo result, then shows
 * dialog 2 after removing dialog 3. A null TrackInfo leaves artist, album and year as empty
 * strings, while the shoutcast field is always cleared and the title and description always come
 * from the item.
 */
package com.dalroren.radio.al.alam;

final class Radio264114$16 implements TrackInfoListener {
	final Radio264114 radio;

	final AudioItem item;

	Radio264114$16(Radio264114 this$0, AudioItem audioitem) {
		super();
		radio = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio264114.access$5200(radio);
		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264114.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio264114.access$5400(radio);
		radio.showDialog(2);
	}
}
