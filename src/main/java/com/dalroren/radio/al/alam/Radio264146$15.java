/*
 * Passes stream info for one AudioItem on to the activity, and for error codes -3 and -1 stores
 * the HTML in lastBadHtml; all other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264146$15
implements StreamInfoTask.TrackListener {

	final private Radio264146 activity;
	final private AudioItem item;

	Radio264146$15(Radio264146 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		activity.onStreamInfoReceived(item, streaminfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3: 
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

}
