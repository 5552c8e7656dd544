/*
 * Listener bound to one audio item. Stream info is passed to the owner with that item, and error
 * text is stored in lastBadHtml only for response codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio265009$15
implements StreamInfoTask.TrackListener
{
	final Radio265009					owner;
	final AudioItem						item;

	Radio265009$15(Radio265009 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo trackInfo)
	{
		owner.onTrackInfoLoaded( this.item, trackInfo );
	}

	@Override
	public void onError(String data, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = data;
		}
	}
}
