/*
 * Fills the owner's now-playing fields from the item alone and clears artist, album, genre and
 * comment. It then refreshes the display and swaps dialog 3 for dialog 2, as the track-info
 * receiver does for null info.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoReset implements Runnable {
    
    final Radio264547 owner;
    final AudioItem item;
    
    TrackInfoReset(Radio264547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelBusyAnimation();
        owner.cancelFullScreenAnimation();
        owner.nowPlayingTitle = item.title;
        owner.nowPlayingArtist = "";
        owner.nowPlayingAlbum = "";
        owner.nowPlayingGenre = "";
        owner.nowPlayingComment = "";
        owner.nowPlayingSubtitle = item.subtitle;
        owner.updateNowPlaying();
        owner.nowPlayingChanged = true;
        owner.showDialog(2);
    }    
}
