/*
 * Track listener bound to one AudioItem: stream info goes to the radio's showTrackInfo, and for
 * error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio265016$15 implements StreamInfoFetcher.TrackListener {

	final Radio265016 radio;
	final AudioItem item;

	Radio265016$15(final Radio265016 outer,final AudioItem item) {
		
		radio = outer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
		
	}

	
	@Override
	public final void onError(String html, int errorCode) {
		if((errorCode == -3)||(errorCode == -1))
			radio.lastBadHtml = html;
		
	}

}
