/*
 * Stream listener for one item. A resolved stream goes with its item to radio.showTrackInfo, and a
 * failure stores the HTML in lastBadHtml only when the reason is -3 or -1.
 */
package com.dalroren.radio.al.alam;

/**
 * Track listener that passes the resolved stream of an audio item back to the activity.
 */
final class Radio265003TrackLoadListener implements StreamInfoTask.TrackListener
{
	// The holder
    final Radio265003 radio;
    final AudioItem item;

    Radio265003TrackLoadListener(Radio265003 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Hands the resolved stream to the activity.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The item is passed back along with its stream, so the activity knows which selection the
        // resolved stream belongs to.
        radio.showTrackInfo(item, streamInfo);
    }

    /**
     * Keeps the returned HTML in the activity when resolving failed with reason -3 or -1.
     */
    @Override
    public final void onError(String html, int reason)
    {
        // Only reasons -3 and -1 store the HTML. Any other reason leaves lastBadHtml unchanged.
        if (reason == -3 || reason == -1)
        {
            // Example: reason -1 overwrites any earlier lastBadHtml, while reason -2 keeps it.
            radio.lastBadHtml = html;
        }
    }
}
