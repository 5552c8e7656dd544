package com.dalroren.radio.al.alam;

/**
 * Listener for the results of a {@link StreamInfoTask} started for an {@link AudioItem}.
 */
final class Radio265008$15 implements StreamInfoTask.TrackListener {

    /**
     * Associated {@link Radio265008} instance.
     */
    final Radio265008 owner;

    /**
     * The item the task was started for, passed back with the stream info.
     */
    final AudioItem item;

    Radio265008$15(Radio265008 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Passes the stream information together with the audio item to the {@code owner}.
     *
     * @param info information for the current stream
     */
    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item is passed back with the info, so the owner can pair the result with the track.
        owner.showTrackInfo(item, info);
    }

    /**
     * Callback for an error encountered by the stream info task.
     * <p>
     * For the error codes {@code -3} and {@code -1} the URL is remembered by the {@code owner};
     * other codes are ignored.
     *
     * @param url       input URL which caused the error
     * @param errorCode code of the error
     */
    @Override
    public final void onError(String url, int errorCode) {

        switch (errorCode) {
            case -3:
            case -1:
                // Only the latest failing URL is kept; each such error overwrites the previous
                // one.
                owner.lastBadHtml = url;
                break;
        }
    }
}
