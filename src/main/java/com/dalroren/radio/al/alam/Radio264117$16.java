/*
 * Receives track info for one AudioItem and fills the owner's trackInfo fields from it and from
 * the item's name and description, then calls updateTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264117$16 implements TrackInfoListener {

    final Radio264117 owner;
    final AudioItem audioItem;

    Radio264117$16(Radio264117 radio264116, AudioItem audioitem) {
        owner = radio264116;
        audioItem = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.trackInfoName = audioItem.name;
        // When no info arrives, artist, title and album are set to empty strings rather than left
        // with their previous values.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoAlbum = trackinfo.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoTitle = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = audioItem.description;
        // updateTrackInfo runs only after every field has been set, and trackInfoAvailable is set
        // after it.
        owner.updateTrackInfo();
        owner.trackInfoAvailable = true;
        owner.stopTrackInfoTask();
        owner.showDialog(2);
    }
}
