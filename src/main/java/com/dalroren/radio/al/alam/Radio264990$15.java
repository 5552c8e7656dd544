package com.dalroren.radio.al.alam;

final class Radio264990$15 implements StreamInfoTask.TrackListener {

	final Radio264990 radio;
	final AudioItem item;

	Radio264990$15(final Radio264990 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackData(final StreamInfo streamInfo) {
		Radio264990.access$3100(radio, item, streamInfo);
	}

	@Override
	public final void onDataError(final String data, final int respCode) {
		// Only response codes -3 and -1 keep the returned data in lastBadHtml; other errors are
		// ignored.
		if (respCode == -3
				|| respCode == -1) {
			radio.lastBadHtml = data;
		}
	}
}
