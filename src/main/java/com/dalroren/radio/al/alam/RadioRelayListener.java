/*
 * Relays track callbacks to the given Radio264807 object: stream info goes to access$3100 with the
 * item, and error codes -1 and -3 store the html in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class RadioRelayListener implements TrackListener {
    final Radio264807 radio;
    final AudioItem item;

    RadioRelayListener(Radio264807 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio264807.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            // Case -3 has no break of its own, so it falls into the shared break; -2 and other
            // codes change nothing.
            case -3:
                radio.lastBadHtml = html;
            case -2:
            default:
                break;
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
