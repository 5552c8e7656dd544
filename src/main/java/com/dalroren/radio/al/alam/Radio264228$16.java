package com.dalroren.radio.al.alam;

    final class Radio264228$16 implements TrackInfoListener {

        final AudioItem item;
        final Radio264228 radio;

        Radio264228$16(Radio264228 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Removes dialog 3, fills the track fields from the item and the fetched tags, then shows
         * dialog 2. A null trackInfo blanks artist, album and year.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            Radio264228.resetTrackInfo(radio);
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio264228.refreshTrackInfoViews(radio);
            radio.showingTrackInfo = true;
            // Runs after the views are refreshed, whereas Radio264228$17 prepares before filling
            // the fields.
            Radio264228.prepareTrackInfo(radio);
            radio.showDialog(2);
        }
    }
