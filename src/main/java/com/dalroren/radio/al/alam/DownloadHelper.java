/*
 * Static helpers for an HTTP download in three steps: openConnection sends the request and turns
 * error statuses into exceptions, isUnacceptableContentType lets the caller refuse a response by
 * MIME type, and downloadToFile streams the body into a file. downloadToFile always disconnects
 * the connection it is given, so each connection serves one download. The Listener sets how often
 * progress is reported and can stop the transfer at any report, which removes the partial file.
 */
package com.dalroren.radio.al.alam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their content into files, reporting progress to a listener.
 */
public final class DownloadHelper {

    /**
     * Receives the progress of a transfer.
     */
    public interface Listener {
        /**
         * @return int The number of bytes between two progress reports
         */
        int getChunkSize();

        /**
         * @param bytesRead long The bytes transferred so far
         * @return boolean <code>true</code> to stop the transfer
         */
        boolean onProgress(long bytesRead);

        /**
         * @param totalBytes long The content length, or 0 when the server does not tell it
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Only static members; no instances.
     */
    private DownloadHelper() {
    }

    /**
     * Opens a connection and reads its response code.
     * @param spec String The URL
     * @param acceptHeader String The Accept header, or null for none
     * @param userAgent String The User-Agent header, or null for the default
     * @param connectTimeout int Milliseconds to wait for the connection
     * @param readTimeout int Milliseconds to wait for data
     * @return HttpURLConnection The open connection, or null when the URL is not an HTTP URL
     * @throws IOException when the connection fails or the server answers with an error status
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // A malformed spec throws MalformedURLException, which is an IOException.
        URLConnection urlConnection = new URL(spec).openConnection();
        // Non-HTTP schemes such as file or jar give null, so callers must check for it before use.
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Asking for the response code sends the request; redirects and other statuses below 400
        // come back as an open connection.
        int status = connection.getResponseCode();
        // Example: 404 or 503 disconnects and throws FileNotFoundException, a subtype of
        // IOException.
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + status + ": " + spec);
        }
        return connection;
    }

    /**
     * Tells whether the response's content type (without parameters) is one of the given types.
     * A response without a content type is acceptable.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg", and the
        // comparison ignores case.
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response into a file, reporting progress after each chunk and at the end. A
     * transfer that fails or that the listener stops leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, Listener listener) throws IOException {
        // Set only after the whole body is read and the final report accepts it; otherwise the
        // outer finally deletes the file, after exceptions too.
        boolean complete = false;
        try {
            long totalBytes = 0;
            // A missing or unparsable length is reported as 0.
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    totalBytes = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    totalBytes = 0;
                }
            }
            listener.setTotalBytes(totalBytes);
            long chunkSize = listener.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long bytesRead = 0;
                // Example with 16 KiB reads and a chunk size of 40000: the first report comes at
                // 49152 bytes, the next due at 89152 comes at 98304. A chunk size of 0 reports
                // after every read.
                long nextReport = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    if (bytesRead >= nextReport) {
                        if (listener.onProgress(bytesRead)) {
                            // Returning skips complete, so the streams close, the connection drops
                            // and the file is deleted.
                            return;
                        }
                        nextReport = bytesRead + chunkSize;
                    }
                }
                // The final report comes even right after a chunk report, and returning true here
                // still discards the whole file.
                complete = !listener.onProgress(bytesRead);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
