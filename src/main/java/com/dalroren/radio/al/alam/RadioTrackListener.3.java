/*
 * Passes StreamInfoTask results for one AudioItem to the owner: stream info goes to
 * showTrackInfoDialog, an error keeps its html in lastBadHtml only for result codes -3 and -1, and
 * any other code is dropped.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackListener implements StreamInfoTask.TrackListener
{
	final Radio264214 owner;
	final AudioItem item;

	RadioTrackListener(Radio264214 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Radio264214.showTrackInfoDialog(this.owner, this.item, info);
	}
	
	@Override
	public final void onError(String html, int resultCode)
	{
		switch (resultCode)
		{
			case -3:
			case -1:
			{
				this.owner.lastBadHtml = html;
			}
		}
	}
}
