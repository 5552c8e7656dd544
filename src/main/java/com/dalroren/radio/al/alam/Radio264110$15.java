/*
 * Forwards stream info for one AudioItem to its Radio264110. For error codes -3 and -1 it keeps
 * the error text in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264110$15 implements StreamInfoTask.TrackListener
{
    final AudioItem item;
    final Radio264110 radio;
    Radio264110$15(Radio264110 radio264110, AudioItem audioitem)
    {
        radio = radio264110;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Radio264110.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            radio.lastBadHtml = s;
            break;
        }
    }
}
