/*
 * Stream-info callback that passes results to showTrackInfo with the item.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackListener implements StreamInfoTask.TrackListener
{
	final Radio264232 radio;
	final AudioItem item;

	StreamTrackListener(Radio264232 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorRes)
	{
		// Only error codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
		if(errorRes != -3 && errorRes != -1){
			return;
		}
		radio.lastBadHtml = html;
	}
}
