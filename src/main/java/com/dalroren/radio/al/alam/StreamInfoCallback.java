/*
 * Forwards fetched stream info for an item to radio.showTrackInfo. On error it keeps the returned
 * HTML in radio.lastHtml only for error codes -1 and -3, and ignores every other code.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoCallback
implements StreamInfoFetcher.TrackListener
{
    final Radio264118 radio;
    final AudioItem item;

    StreamInfoCallback(final Radio264118 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(
        final String lastHtml, final int errorCode)
    {
        if (errorCode == -1 || errorCode == -3)
        {
            this.radio.lastHtml = lastHtml;
        }
    }
}
