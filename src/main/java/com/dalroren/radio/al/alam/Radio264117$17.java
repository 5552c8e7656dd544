/*
 * Fills the owner's trackInfo fields for one AudioItem from its name and description alone, with
 * artist, title, album and comment blank, then replaces dialog 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264117$17 implements Runnable {

    final Radio264117 owner;
    final AudioItem audioItem;

    Radio264117$17(Radio264117 radio264116, AudioItem audioitem) {
        owner = radio264116;
        audioItem = audioitem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        // Unlike the listener in Radio264117$16, this stops the track info task before the fields
        // are filled.
        owner.stopTrackInfoTask();
        owner.trackInfoName = audioItem.name;
        owner.trackInfoArtist = "";
        owner.trackInfoTitle = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
