/*
 * Runs on AsyncTask's background thread: doInBackground opens the URL with both a
 * MediaMetadataRetriever and a MediaExtractor, builds a TrackInfo from them and releases both,
 * whether or not the lookup failed. onPostExecute then passes the result, which may be null, to
 * the listener on the main thread.
 */
package com.dalroren.radio.al.alam;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags and media details of the audio file at the URL passed to execute() and hands
 * them to the listener on the main thread: null when the file can't be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaExtractor extractor = new MediaExtractor();
        try {
            // The form with headers is the one that takes network addresses.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            try {
                // An extractor that cannot open the URL costs only the channel count: TrackInfo
                // then finds no tracks and records 0.
                extractor.setDataSource(urls[0], new HashMap<String, String>());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // TrackInfo reads every value in its constructor, so nothing depends on the two
            // objects once the finally block releases them.
            return new TrackInfo(retriever, extractor);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            extractor.release();
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
