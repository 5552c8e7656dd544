/*
 * Forwards stream info for the track it was built with to radio.applyStreamInfo. On error it
 * stores the returned html in radio.lastBadHtml only for result codes -3 and -1, and ignores every
 * other code.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackInfoCallback implements StreamInfoTask.TrackListener {
    final Radio264985 radio;
    final AudioItem track;

    StreamTrackInfoCallback(Radio264985 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo){
        radio.applyStreamInfo(track, streamInfo);
    }

    @Override
    public final void onError(String html, int result){
        switch (result) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
