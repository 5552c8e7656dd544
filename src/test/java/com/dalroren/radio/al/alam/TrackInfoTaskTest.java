/*
 * Tests StreamInfoTask and AssetInfoTask by running each to completion and recording, in order,
 * what its listener is told. Stream lookups go to a local HttpServer started by serve(), where
 * /stream answers with ICY headers and /7.html gives a status page whose code, type and text each
 * test picks. Tag reads go to the track.mp3 resource, whose tags or failure are set up in
 * Robolectric's ShadowMediaMetadataRetriever. The server field is shared by serve() and
 * stopServer(), so a test that serves more than once must stop each server before starting the
 * next.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when a test never started a server, as in the asset-only test.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void streamInfoComesFromTheIcyHeadersAndTheStatusPage() throws Exception {
        // The body's fields are expected in this order: 3 current listeners, 1 status, 10 peak,
        // 100 max, 2 unique, 128 bitrate, then the title. The title keeps its own comma, so
        // everything after the sixth comma belongs to it.
        String url = serve(200, "text/html",
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>3,1,10,100,2,128,The Locals - Evening, Song</body></html>");
        List<Object> calls = lookUp(url);

        // A single entry means only onStreamInfo ran, since onError would have added two.
        assertEquals(1, calls.size());
        StreamInfo info = (StreamInfo) calls.get(0);
        // Name and genre exist only in the /stream headers, while the listener counts exist only
        // on the status page, so both requests must have succeeded.
        assertEquals("Night Radio", info.name);
        assertEquals("Jazz", info.genre);
        assertEquals(128, info.bitrate);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(1, info.status);
        assertEquals("The Locals - Evening, Song", info.getSongTitle());
    }

    @Test
    public void assetInfoReadsTheTagsOfAnAssetFile() throws Exception {
        AssetFileDescriptor asset = openAsset();
        // The shadow retriever does not parse files: it is told the tags that track.mp3 holds.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Locals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Radio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        TrackInfo info = readTags(asset).get(0);
        assertEquals("Evening Song", info.title);
        assertEquals("The Locals", info.artist);
        assertEquals("Night Radio", info.album);
        assertEquals("1998", info.year);
        // The media details the file doesn't give are left empty or 0.
        assertEquals(0, info.duration);
        assertEquals("", info.sampleRate);
        assertEquals(0, info.channelCount);
    }

    /**
     * A failed stream lookup reports the stream's address and a code, then the empty info, so
     * that the screens remember the address (codes -1 and -3) and still open their dialog. A file
     * that can't be read gives null tags.
     */
    @Test
    public void failedLookupsReachTheErrorPath() throws Exception {
        // Binding to port 0 gets a free port, and closing the socket at once leaves a port where
        // the connection is refused, which must give code -2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        assertFailure(refused, -2);

        // The stream itself answers but the status page gives 404, which must give code -1.
        assertFailure(serve(404, "text/html", "<html><body>Not Found</body></html>"), -1);
        // serve() overwrites the server field, so the previous server is stopped here before a new
        // one is started.
        stopServer();
        // The body would parse, but it is sent as audio/mpeg, so the page's content type alone
        // must lead to -3.
        assertFailure(serve(200, "audio/mpeg", "3,1,10,100,2,128,Song"), -3);
        stopServer();
        // The type is HTML but the page has no fields to parse, which also gives -3.
        assertFailure(serve(200, "text/html", "<html><body>Not a status</body></html>"), -3);

        AssetFileDescriptor asset = openAsset();
        // The retriever throws for this source, and the task must still call its listener exactly
        // once, with null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(asset.getFileDescriptor(), 0, asset.getLength()),
                new IllegalArgumentException("not an audio file"));
        List<TrackInfo> results = readTags(asset);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    private void assertFailure(String url, int code) throws Exception {
        List<Object> calls = lookUp(url);
        // The failure path makes three entries: onError adds the url and the code, then
        // onStreamInfo adds the empty info.
        assertEquals(3, calls.size());
        assertEquals(url, calls.get(0));
        assertEquals(code, calls.get(1));
        // The same instance is expected, so StreamInfo.empty() must hand back one shared object
        // rather than a new one on each call.
        assertSame(StreamInfo.empty(), calls.get(2));
    }

    /** Runs a StreamInfoTask for the url and returns what its listener was told, in order. */
    private List<Object> lookUp(String url) throws Exception {
        // The list is flat and the callbacks add different numbers of entries (one for info, two
        // for an error), so its size shows which path ran.
        final List<Object> calls = new ArrayList<Object>();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }
        });
        task.execute(url);
        finish(task);
        return calls;
    }

    private AssetFileDescriptor openAsset() throws Exception {
        // track.mp3 is loaded as a class-path resource from this test's package.
        File file = new File(getClass().getResource("track.mp3").toURI());
        // The descriptor covers the whole file, from offset 0 to file.length().
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /** Runs an AssetInfoTask for the asset and returns what its listener was told. */
    private static List<TrackInfo> readTags(AssetFileDescriptor asset) throws Exception {
        final List<TrackInfo> results = new ArrayList<TrackInfo>();
        AssetInfoTask task = new AssetInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        });
        task.execute(asset);
        finish(task);
        return results;
    }

    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get blocks until the task's background work ends, or throws after 10 seconds. Idling the
        // main looper then runs what was queued there, so the listener calls are recorded before
        // the caller reads the list.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a Shoutcast-like server on 127.0.0.1: /stream answers with ICY headers, /7.html
     * with the given code, content type and text. Returns the stream's address.
     */
    private String serve(final int statusCode, final String statusType, final String statusText)
            throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("icy-name", "Night Radio");
                exchange.getResponseHeaders().add("icy-genre", "Jazz");
                exchange.getResponseHeaders().add("icy-br", "128");
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // The audio body is 4096 zero bytes, enough for the lookup to read the headers
                // before it hangs up.
                send(exchange, 200, new byte[4096]);
            }
        });
        // Only the /stream address is given to the task, so the task must find this page on the
        // same host by itself.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", statusType);
                send(exchange, statusCode, statusText.getBytes("UTF-8"));
            }
        });
        server.start();
        // The URL is built from the port actually bound, since port 0 was asked for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A fixed body length is sent; with HttpServer a length of 0 would mean a chunked body
        // instead, but every body here is non-empty.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            // Closing the stream below still ends the exchange when the write has failed.
            out.write(body);
        } catch (IOException e) {
            // The lookup hangs up once it has the headers.
        }
        out.close();
    }
}
