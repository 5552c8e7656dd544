package com.dalroren.radio.al.alam;

/**
 * Callback that shows the stream info of an audio item and remembers the
 * address of a page that could not be read.
 */
final class Radio264151$15 implements StreamInfoReader.TrackListener {

    private final Radio264151 radio;
    private final AudioItem item;

    Radio264151$15(Radio264151 parent, AudioItem item) {
        radio = parent;
        this.item = item;
    }

    @Override
    public final void trackInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void pageNotFound(String url, int respCode) {
        // Only response codes -3 and -1 record the url in lastBadHtml. Any other code is ignored.
        switch (respCode) {
            case -3 :
            case -1 :
                radio.lastBadHtml = url;
        }
    }
}
