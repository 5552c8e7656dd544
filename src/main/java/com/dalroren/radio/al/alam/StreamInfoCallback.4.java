/*
 * Passes StreamInfoTask results for one audio item to the activity: stream info goes to
 * showTrackInfo along with the item, and on error only codes -3 and -1 keep the HTML in
 * lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoCallback implements StreamInfoTask.TrackListener {
	
	StreamInfoCallback(Radio264222 activity, AudioItem audioitem)
    {
        activity_Radio264222 = activity;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity_Radio264222.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        if(code == -3 || code == -1)
            activity_Radio264222.lastBadHtml = html;
    }
    private final Radio264222 activity_Radio264222;
    private final AudioItem item;
}
