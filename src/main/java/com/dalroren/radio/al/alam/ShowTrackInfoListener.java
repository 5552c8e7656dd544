/*
 * Passes stream info for one AudioItem to the outer screen's showTrackInfo.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoListener implements StreamInfoTask.TrackListener
{
    private final Radio264133 outer;
    private final AudioItem item;

    ShowTrackInfoListener(final Radio264133 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // For errors, only codes -3 and -1 store the returned HTML; other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
