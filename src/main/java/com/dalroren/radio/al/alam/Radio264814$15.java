/*
 * Handles stream-info callbacks for one audio item, passing successful info with the item to
 * Radio264814.access$3100 and keeping the returned text from some errors on the radio.
 */
package com.dalroren.radio.al.alam;

final class Radio264814$15 implements StreamInfoTask.TrackListener {
	final Radio264814 radio;
	final AudioItem item;
	
	Radio264814$15(Radio264814 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264814.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String html, int id) {
    	
    	// Remember the returned text only for error codes -3 and -1
	    if ((-3 == id) || (-1 == id)) {
	    	// Other error codes leave the previously stored text in place.
	    	radio.lastBadHtml = html;
	    }
    }
}
