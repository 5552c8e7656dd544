/*
 * Shows the track-info dialog for one audio item. It removes dialog 3, clears album art, takes
 * title and description from the item and artist, album and year from the result, loads artwork,
 * and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

    final class Radio264821$16 
    	implements TrackInfoListener
    {

    	final Radio264821 radio;
        final AudioItem item;

        Radio264821$16(Radio264821 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            radio.removeDialog(3);
            radio.clearAlbumArt();
            radio.trackInfoTitle = item.title;
            // A null result sets artist, album and year to empty strings, so values from an
            // earlier item are overwritten rather than shown.
            if(trackinfo != null)
            {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.loadArtworkOrChannelIcon();
            radio.showingTrackInfo = true;
            radio.updateWasPlayingForTrackInfo();
            radio.showDialog(2);
        }
    }
