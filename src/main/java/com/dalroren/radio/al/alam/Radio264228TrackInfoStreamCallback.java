/*
 * Stream listener for one item. Success forwards the item and its StreamInfo to
 * radio.showTrackInfo, and failure keeps badResponse in lastBadHtml only for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

// Recibe la informacion del stream de un elemento de audio
    final class Radio264228TrackInfoStreamCallback implements StreamInfoTask.TrackListener {

        /**
         * The stored item goes with the result, so the result is tied to the item that started the
         * lookup.
         */
        final AudioItem item;
        final Radio264228 radio;

        Radio264228TrackInfoStreamCallback(Radio264228 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
           radio.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String badResponse, int code) {
            // Only error codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
            if (code == -3 || code == -1)
                radio.lastBadHtml = badResponse;
        }
    }
