/*
 * Stream-info listener bound to one Radio264114 and one AudioItem: stream info is passed with the
 * item to access$3100, and for errors -3 and -1 the returned HTML is kept in lastBadHtml, while
 * other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264114$15  implements StreamInfoTask.TrackListener {
	final Radio264114 radio;

	final AudioItem item;

	Radio264114$15(Radio264114 this$0, AudioItem audioitem) {
		super();
		radio = this$0;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio264114.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
	}
}
