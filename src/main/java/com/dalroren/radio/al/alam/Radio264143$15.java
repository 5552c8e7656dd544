/*
 * Forwards stream info for one audio item to the activity's display helper, and records the failed
 * HTML on some errors.
 */
package com.dalroren.radio.al.alam;

final class Radio264143$15 implements StreamInfoTask.TrackListener {
    final Radio264143 activity;
    final AudioItem item;
    
    Radio264143$15(final Radio264143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo trackInfo) {
        Radio264143.showTrackInfo(this.activity, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String lastFailedHtml, final int n) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastFailedHtml as it was.
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastFailedHtml = lastFailedHtml;
            }
        }
    }
}
