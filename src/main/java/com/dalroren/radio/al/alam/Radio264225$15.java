package com.dalroren.radio.al.alam;

/**
 * Listener for the stream info of an audio item.
 */
final class Radio264225$15 implements StreamInfoFetcher.TrackListener 
{
	final Radio264225 radio;
	final AudioItem item;

	Radio264225$15(Radio264225 activity, AudioItem audioItem) 
	{
		radio = activity;
    	item = audioItem;
    }
	
	@Override
    public final void onStreamInfo(StreamInfo streamInfo) 
    {
    	// Show stream info for the item:
        radio.showTrackInfo(item, streamInfo);
    }

	@Override
    public final void onError(String html, int code) 
    {
    	// Only codes -3 and -1 store the returned HTML. Every other code is ignored.
    	if (code == -3 || code == -1)
    	{
    		// Keep the returned data for these error codes:
    		radio.lastBadHtml = html;
    	}
    }
}
