/*
 * Passes stream info parsed for one audio item back to the radio; on error status -3 or -1 it
 * keeps the returned text in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class DownloadParsedInfoTask implements StreamInfoTask.TrackListener {

	  final Radio264982 radio;
	  final AudioItem item;

	  DownloadParsedInfoTask(Radio264982 radio, AudioItem item) {
		  this.radio = radio;
		  this.item = item;
	  }

	  @Override
	  public void onStreamInfo(StreamInfo streamInfo) {
		  radio.downloadedStreamInfo(item, streamInfo);
	  }

	  @Override
	  public void onError(String st, int errorStatus) {
		  if (errorStatus == -3 ||
				  errorStatus == -1) {
			  radio.lastBadHtml = st;
		  }
	  }
}
