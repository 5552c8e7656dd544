/*
 * Copies everything it needs out of a MediaMetadataRetriever and a MediaExtractor in its
 * constructor, so the caller can release both right afterwards. Most values are the retriever's
 * strings as they come. The duration is parsed to an int, and the channel count is taken from the
 * extractor.
 */
package com.dalroren.radio.al.alam;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/**
 * The tags and media details of an audio file as the track info dialog shows them. A tag the file
 * lacks is null; a detail it lacks is empty or 0.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** The length in milliseconds. */
    public final int duration;
    /** In Hz. */
    public final String sampleRate;
    /** In bits per second. */
    public final String bitRate;
    /** The channel count of the file's first audio track. */
    public final int channelCount;

    /**
     * @param extractor the same file, for its audio track's format; it has no tracks when the
     *                  file could not be opened with it
     */
    TrackInfo(MediaMetadataRetriever retriever, MediaExtractor extractor) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing or unparsable duration leaves 0. "215000" gives 215000 ms, which TimeFormatter
        // shows as 3:35.
        int millis = 0;
        try {
            if (length != null)
                millis = Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        duration = millis;
        // orEmpty turns a missing value into "", so these two are never null, unlike the tags.
        sampleRate = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE));
        bitRate = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        int channels = 0;
        // Stops at the first audio track that declares a channel count. Tracks whose MIME type is
        // not audio, or that give no count, are skipped, and an extractor with no tracks leaves 0.
        for (int i = 0; i < extractor.getTrackCount() && channels == 0; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        channelCount = channels;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
