/*
 * Listener that fills the activity's track-info fields for one audio item and then shows dialog 2
 * after removing dialog 3. Title and description always come from the item, and the Shoutcast
 * field is always blank.
 */
package com.dalroren.radio.al.alam;

final class Radio265005$16 implements TrackInfoListener {
  Radio265005$16(Radio265005 activity, AudioItem audioItem) {
	  outer = activity;
	  item = audioItem;
}
final Radio265005 outer;
final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(3);
      Radio265005.access$5200(outer);
      outer.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      }
      else
      {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Radio265005.access$5000(outer);
      outer.showingTrackInfo = true;
      Radio265005.access$5400(outer);
      outer.showDialog(2);
    }
  }
