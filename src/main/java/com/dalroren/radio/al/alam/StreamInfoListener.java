/*
 * Forwards stream info read for one AudioItem to the activity, and on errors may store the
 * received text in the activity's lastBadHtml field.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoListener implements StreamInfoReader.TrackListener {
    final AudioItem item;
    final Radio264147 activity;

    StreamInfoListener(Radio264147 radio264147, AudioItem audioitem)
    {
        activity = radio264147;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.onStreamInfoLoaded(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the error codes -3 and -1 keep the received text.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
            return;
        } else
        {
            // Any other error code is dropped without a trace.
            return;
        }
    }
}
