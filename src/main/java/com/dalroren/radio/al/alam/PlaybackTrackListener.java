/*
 * Passes stream info for one audio item on to the radio screen. When the status code is -3 or -1,
 * it also stores the failing URL in the radio's lastBadHtml field; other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class PlaybackTrackListener implements TrackListener
{
    final Radio264805 radio;
    final AudioItem item;

    PlaybackTrackListener(Radio264805 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

	@Override
	public void onStreamInfo(StreamInfo streaminfo)
	{
		radio.notifyTrackInfoReceived(item, streaminfo);
	}

	@Override
	public void onError(String lastBadUrl, int statusCode)
	{
        switch(statusCode)
        {
        case -3:
        case -1:
        	radio.lastBadHtml = lastBadUrl;
        	break;        	
        }

	}
}
