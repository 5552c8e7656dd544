/*
 * Runnable that shows the track-info dialog for an item using only its title and description,
 * blanking artist, album, year and shoutcast, and swapping dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265016$17 implements Runnable {

	final Radio265016 radio;
	final AudioItem item;

	Radio265016$17(final Radio265016 radio,final AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeFromMemory();
		radio.resetTrackInfoDialog();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.postInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}

}
