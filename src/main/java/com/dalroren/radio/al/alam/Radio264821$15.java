/*
 * Handles the stream-info result for one audio item: success opens the radio's track-info dialog,
 * and error codes -3 or -1 store the error text in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

    final class Radio264821$15 
    	implements StreamInfoTask.TrackListener
    {

        Radio264821$15(Radio264821 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo)    	
        {
            radio.showTrackInfoDialog(item, streamInfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Other error codes leave lastBadHtml unchanged.
            if(i == -3 || i == -1)
                radio.lastBadHtml = s;
        }

    	final Radio264821 radio;
        final AudioItem item;
    }
