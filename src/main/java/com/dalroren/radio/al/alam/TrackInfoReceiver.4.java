/*
 * Receives track info for one item and copies it into the owner's now-playing fields, then
 * refreshes the display and swaps dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoReceiver implements TrackInfoListener {
    
    final Radio264547 owner;
    final AudioItem item;
    
    TrackInfoReceiver(Radio264547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelBusyAnimation();
        owner.nowPlayingTitle = item.title;
        // Title and subtitle always come from the item. With null info, artist, album and genre
        // become empty strings instead.
        if (trackInfo != null) {
            owner.nowPlayingArtist = trackInfo.artist;
            owner.nowPlayingAlbum = trackInfo.album;
            owner.nowPlayingGenre = trackInfo.genre;
        }
        else {
            owner.nowPlayingArtist = "";
            owner.nowPlayingAlbum = "";
            owner.nowPlayingGenre = "";
        }
        owner.nowPlayingComment = "";
        owner.nowPlayingSubtitle = item.subtitle;
        owner.updateNowPlaying();
        owner.nowPlayingChanged = true;
        owner.cancelFullScreenAnimation();
        owner.showDialog(2);
    }

}
