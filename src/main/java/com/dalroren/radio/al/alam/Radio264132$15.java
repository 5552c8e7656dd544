/*
 * Listener bound to one Radio264132 and one AudioItem. It passes stream info to showTrackInfo for
 * that item, and stores the error text in lastBadHtml for codes -3 and -1, ignoring other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264132$15 implements StreamInfoTask.TrackListener
{
    final Radio264132 radio;
    final AudioItem item;

    Radio264132$15 (Radio264132 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo (StreamInfo streamInfo)
    {
        radio.showTrackInfo (item, streamInfo);
    }

    @Override
    public final void onError (String error, int code)
    {
        if ((code == -3) ||
                (code == -1))
            radio.lastBadHtml = error;
    }
}
