/*
 * Shows track info for an item using only its title and description. Artist, album, year and
 * shoutcast fields are set to empty strings, then artwork loads and dialog 2 opens after dialog 3
 * is removed.
 */
package com.dalroren.radio.al.alam;

    final class Radio264821$17 
    	implements Runnable
    {

    	final Radio264821 radio;
        final AudioItem item;

        Radio264821$17(Radio264821 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }
        
        @Override
        public final void run()
        {
            radio.removeDialog(3);
            radio.clearAlbumArt();
            // Called here before the fields are filled, whereas the TrackInfoListener version
            // calls it after them.
            radio.updateWasPlayingForTrackInfo();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.loadArtworkOrChannelIcon();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
