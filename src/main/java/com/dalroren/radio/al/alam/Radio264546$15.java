/*
 * Receives stream info for one audio item on behalf of the activity and passes it on together with
 * that item; on error code -3 or -1 it stores the error text in lastBadHtml and ignores any other
 * code.
 */
package com.dalroren.radio.al.alam;

final class Radio264546$15 implements StreamInfoTask.TrackListener {
	final AudioItem item;
	final Radio264546 activity;
	
	Radio264546$15(Radio264546 this$0, AudioItem audio) {
		this.activity = this$0;
		this.item = audio;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo about) {
		Radio264546.access$3100(activity, this.item, about);
	}
	
	@Override
	public final void onError(String about, int description) {
		switch (description) {
		case -3:
		case -1:
			activity.lastBadHtml = about;
			break;
		}
	}
}
