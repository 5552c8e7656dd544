/*
 * Handles a track-info result for one AudioItem by removing dialog 3 and filling the activity's
 * trackInfo fields from the item and the result. It then sets showingTrackInfo and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264542$16 implements InfoCallback {
	final Radio264542 this$0;
	final AudioItem val$item;

	Radio264542$16(Radio264542 paramRadio, AudioItem paramAudioItem) {
		this.this$0 = paramRadio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		Radio264542.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result blanks artist, album and year instead of keeping an earlier item's values;
		// title and description always come from the item.
		if (paramTrackInfo != null) {
		  this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
		  this.this$0.trackInfoYear = paramTrackInfo.year;
		
		}else{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
			
		}
			
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio264542.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio264542.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
