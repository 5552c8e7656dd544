/*
 * A TrackListener that remembers a Radio264124 and an AudioItem. It passes stream info with the
 * item to Radio264124.access$3100, and on error codes -3 or -1 it stores the raw data in
 * lastBadHtml.
 */
package com.dalroren.radio.al.alam;

/**
 * Simple track listener.
 */
final class Radio264124$15 implements StreamInfoTask.TrackListener {
	
	final Radio264124 this$0;
	
	final AudioItem item;
	Radio264124$15(final Radio264124 this$0, final AudioItem item) {
		
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		Radio264124.access$3100(this$0, item, streamInfo);
	}



	@Override
	public final void onError(String badData, int errorCode) {
        // keep the raw response for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = badData;
        }
	}
}
