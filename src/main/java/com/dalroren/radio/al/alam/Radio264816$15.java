package com.dalroren.radio.al.alam;

	/** Passes the result of a stream info request for an {@link AudioItem} to the activity.
	 */
	final class Radio264816$15 implements StreamInfoTask.TrackListener {
		final Radio264816 radio;

		final AudioItem item;

		Radio264816$15(Radio264816 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo trackInfo) {
			radio.handleStreamInfoResult(item, trackInfo);
		}
		
		@Override
		public final void onError(String html, int errorType) {
			 // Only error types -3 and -1 keep the page in lastBadHtml; other types leave the
			 // previous value in place.
			 switch (errorType) {
			 case -3:
			 case -1:
				radio.lastBadHtml = html;
			 }
		}
	}
