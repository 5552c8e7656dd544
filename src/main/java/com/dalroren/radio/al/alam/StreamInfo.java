/*
 * A value object built from one fetched status line. The constructor splits and parses the line
 * and throws NumberFormatException when it is malformed. empty() gives one shared instance with
 * every value at its default, which is used for failed lookups.
 */
package com.dalroren.radio.al.alam;

/**
 * What a Shoutcast or Icecast server tells about a live stream: its name and genre from the ICY
 * headers the stream's own address answers with, and the server's status line (7.html), which
 * reads "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,
 * song". The track info dialog shows the status (anything but 0 is online), the listeners, the
 * bitrate and the song.
 */
public class StreamInfo {
    /**
     * Its song title is "", so getSongTitle never returns null, even after a failed lookup.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** The icy-name and icy-genre headers; null when the server sends none. */
    public final String name;
    public final String genre;
    /**
     * These are fields 0 to 5 of the status line, in order, so status is field 1.
     */
    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo() {
        name = null;
        genre = null;
        currentListeners = 0;
        status = 0;
        peakListeners = 0;
        maxListeners = 0;
        uniqueListeners = 0;
        bitrate = 0;
        songTitle = "";
    }

    /**
     * @param statusLine the status page's text, for example "3,1,10,100,2,128,Artist - Song"
     * @throws NumberFormatException when the text is not a status line
     */
    StreamInfo(String name, String genre, String statusLine) {
        // The limit of 7 leaves any commas in the song title alone: "3,1,10,100,2,128,Artist,
        // Song" gives the song "Artist, Song".
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException(statusLine);
        }
        this.name = name;
        this.genre = genre;
        // Each number is trimmed first, so spaces around a comma are accepted. An empty or
        // non-numeric field throws NumberFormatException, which StreamInfoTask reports as
        // ERROR_CONTENT.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The song is kept as it stands, spaces included.
        songTitle = fields[6];
    }

    /**
     * The info of a stream that told nothing. It is one instance, which the screens compare by
     * reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on air; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
