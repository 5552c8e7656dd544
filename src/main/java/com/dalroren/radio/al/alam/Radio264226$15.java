/*
 * Sends the result of a stream-info request for one item back to the radio object. A result goes
 * to showStreamInfo with the item; on error, the message goes into lastBadHtml only for codes -3
 * and -1, and other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264226$15
    implements StreamInfoTask.TrackListener
{

    final Radio264226 radio;
    final AudioItem item;

    Radio264226$15(Radio264226 radiostreamer, AudioItem audioitem)
    {
        radio = radiostreamer;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }
}
