/*
 * Lookup listener bound to one item. When the tag lookup returns, it clears pendingTask and
 * pendingTrack and merges the item's title and description with the returned tags. Dialog 3 is
 * removed first and dialog 2 is shown last.
 */
package com.dalroren.radio.al.alam;

    final class Radio264228TrackInfoAssetCallback implements TrackInfoListener {

        /**
         * The item whose title and description are shown. It is captured at construction, so the
         * result is tied to the item that was requested.
         */
        final AudioItem item;
        final Radio264228 radio;

        Radio264228TrackInfoAssetCallback(Radio264228 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Removes dialog 3, ends the pending lookup, fills the track fields from the item and the
         * fetched tags, then shows dialog 2. A null trackInfo blanks artist, album and year.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingTrack = null;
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
            // Shoutcast text is cleared for every result.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
