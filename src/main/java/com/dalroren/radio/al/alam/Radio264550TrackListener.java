/*
 * Passes stream info for its AudioItem to handleStreamInfo, and on an error may keep the HTML
 * sample.
 */
package com.dalroren.radio.al.alam;

final class Radio264550TrackListener implements StreamInfoTask.TrackListener
{
	final Radio264550 radio;

	final AudioItem item;

	Radio264550TrackListener(Radio264550 radio264550, AudioItem audioItem) {
		radio = radio264550;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		this.radio.handleStreamInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String htmlSample, final int responseCode)
	{
		// Only codes -3 and -1 store the sample in lastBadHtml. Every other code is ignored.
		if (responseCode != -3 && responseCode != -1)
		{
			return;
		}

		this.radio.lastBadHtml = htmlSample;
	}
}
