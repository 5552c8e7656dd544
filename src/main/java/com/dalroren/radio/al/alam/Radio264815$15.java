/*
 * Listener for one AudioItem's stream lookup; it hands the stream info and the item to Radio264815
 * through access$3100.
 */
package com.dalroren.radio.al.alam;

final class Radio264815$15 implements StreamInfoFetcher.TrackListener
{
    final Radio264815 this$0;
    final AudioItem item;

    Radio264815$15(final Radio264815 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
        Radio264815.access$3100(this$0, item, streamInfo);
    }

    @Override
    public final void onResult(final String s, final int n)
    {
        // Only result codes -3 and -1 keep the returned text in lastHtml; other codes are ignored.
        if (n == -3 || n == -1)
        {
            this$0.lastHtml = s;
        }
    }
}
