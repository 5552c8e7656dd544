/*
 * Passes track info fetched for one playlist item to the screen, and records the given URL on the
 * screen when the response code is -3 or -1.
 */
package com.dalroren.radio.al.alam;

final class PlayTrackListener implements TrackInfoFetcher.TrackListener {

	final Radio264115 outer;
	final AudioItem item;
	
	PlayTrackListener(Radio264115 screen, AudioItem playlistItem) {
		outer = screen;
		item = playlistItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onAudioFocusChange(String previousBrowserURL,
			int httpResponseCode) {
		// Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
		switch (httpResponseCode) {
			case -3 : 
			case -1 : 
				outer.lastBadHtml = previousBrowserURL;
				break;
			default :
		}
	}

}
