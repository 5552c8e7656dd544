/*
 * Reads an asset's tags and track details in the background through MediaMetadataRetriever and
 * MediaExtractor. It builds a TrackInfo from both, always releases them and closes the descriptor,
 * and then passes the result, or null, to the listener.
 */
package com.dalroren.radio.al.alam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags and media details of an asset file, given as the AssetFileDescriptor passed to
 * execute(), and hands them to the listener on the main thread: null when the file can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read, and any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaExtractor extractor = new MediaExtractor();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // If the extractor cannot open the file, the error is only logged and TrackInfo is
            // still built. A RuntimeException, such as one from the retriever's setDataSource,
            // makes the result null instead.
            try {
                extractor.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new TrackInfo(retriever, extractor);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, after TrackInfo is constructed, so whatever TrackInfo reads from
            // the retriever and extractor must be read inside its constructor.
            extractor.release();
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener receives null when the asset could not be read.
        listener.onTrackInfo(info);
    }
}
