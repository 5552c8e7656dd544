/*
 * Makes two HTTP requests in order on the background thread. It keeps the stream's address and an
 * error code in fields that onPostExecute reads on the main thread, and AsyncTask makes the writes
 * done in doInBackground visible there. A null result always becomes a call to onError followed by
 * StreamInfo.empty(), so onStreamInfo never receives null.
 */
package com.dalroren.radio.al.alam;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the info of the live stream whose address is passed to execute(): the ICY headers
 * that address answers with, then the status line of its Shoutcast server (7.html on the same
 * host). On the main thread the listener gets onStreamInfo with the info; when the lookup fails
 * it first gets onError with the stream's address and a code, then onStreamInfo with
 * StreamInfo.empty(). Codes -1 (an answer other than 200 OK) and -3 (a status page that is not
 * an HTML status line) mean that the server has no info for this address; -2 means that it
 * could not be reached.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final int ERROR_RESPONSE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_CONTENT = -3;

    /** Told on the main thread how a StreamInfoTask went. */
    public interface TrackListener {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int code);
    }

    private final TrackListener listener;
    /**
     * Both are set in doInBackground and read in onPostExecute. error has a meaning only when the
     * result is null.
     */
    private String url;
    private int error;

    public StreamInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Throws IOException when the host cannot be reached, which ends as ERROR_CONNECTION.
            int code = connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            String genre = connection.getHeaderField("icy-genre");
            // Closed before the status page is asked for, so that it is not counted as a listener.
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK) {
                error = ERROR_RESPONSE;
                return null;
            }
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast gives its status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = connection.getResponseCode();
                String type = connection.getContentType();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = ERROR_RESPONSE;
                } else if (type == null || !type.startsWith("text/html")) {
                    error = ERROR_CONTENT;
                } else {
                    // Html.fromHtml drops the page's tags and leaves the bare status line. trim
                    // removes the whitespace around it before StreamInfo parses it.
                    return new StreamInfo(name, genre, Html.fromHtml(read(connection)).toString().trim());
                }
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            error = ERROR_CONTENT;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    /**
     * Reads the whole body 1024 characters at a time, decoding it as UTF-8. The reader is closed
     * even when reading fails.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }
}
