/*
 * Runs FileDownloader under Robolectric against a real HttpServer on a loopback port. setUp
 * installs three handlers, a receiver that records every FileDownloader broadcast in order, and a
 * created service that each test feeds start commands through the ServiceController. The transfer
 * runs off the main thread, so await polls the main looper in real time until enough broadcasts
 * have been delivered. The release latch lets the slow handler hold a transfer after its first 3
 * MiB until the test or tearDown lets it finish, which is how a cancel can reach a download still
 * in progress.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action and extra names are written out as strings here, so a changed name in FileDownloader
     * makes these tests fail.
     */
    private static final String PREFIX = "com.dalroren.radio.al.alam.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * 5 MiB body, large enough for several progress broadcasts; the slow handler pauses after 3
     * MiB of it.
     */
    private static final int SIZE = 5 * 1024 * 1024;

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the cancel test after cancelling and again in tearDown, so no slow handler
     * is left waiting after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the most recent /track.mp3 request, written on the server's handler thread.
     */
    private String acceptHeader;
    private HttpServer server;
    private ServiceController<FileDownloader> controller;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                send(exchange, "audio/mpeg", body(), false);
            }
        });
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "audio/mpeg", body(), true);
            }
        });
        // HTML content type for testing the unacceptable-type check; no context matches
        // /missing.mp3, so the server answers that path with 404.
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), false);
            }
        });
        server.start();

        dir = Files.createTempDirectory("downloads").toFile();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created here; each test starts it with its own request.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Releasing first lets a held slow handler finish before the service is destroyed and the
        // server stopped.
        release.countDown();
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsIntoDirectoryWithProgress() throws Exception {
        Intent request = request("/track.mp3", dir.getPath());
        // The Accept header extra is passed on to the HTTP request, and AUTOPLAY stands for any
        // caller extra that must come back in the result.
        request.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        request.putExtra(PREFIX + "extra.AUTOPLAY", true);
        start(request);

        // TO_PATH is a directory, so the file is named after the address's last segment and
        // DOWNLOADED reports that full path.
        Intent downloaded = await("DOWNLOADED", 1);
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue("request extras are echoed", downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertArrayEquals(body(), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);

        assertEquals(1, count("DOWNLOADING"));
        // Every PROGRESS carries the Content-Length total; the assertions below require at least
        // three, the first already at 2 MiB or more but short of the end, the last equal to SIZE.
        List<Long> progress = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "PROGRESS")) {
                assertEquals(SIZE, intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
                progress.add(intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
            }
        }
        assertTrue(progress.toString(), progress.size() >= 3);
        assertTrue(progress.get(0) >= 2 * 1024 * 1024 && progress.get(0) < SIZE);
        assertEquals(SIZE, (long) progress.get(progress.size() - 1));
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception {
        String uri = url("/slow.mp3");
        // TIMESTAMP 1000 identifies the running request; a cancel applies only with this address
        // and a timestamp not older than it.
        Intent request = request("/slow.mp3", new File(dir, "slow.mp3").getPath());
        request.putExtra(PREFIX + "extra.TIMESTAMP", 1000L);
        start(request);
        // The first PROGRESS shows the transfer is running while the handler holds back everything
        // past 3 MiB.
        await("PROGRESS", 1);

        // A cancel older than the running request, or for another address, is ignored.
        controller.withIntent(cancel(uri, 999L)).startCommand(0, 2);
        controller.withIntent(cancel(url("/other.mp3"), 1000L)).startCommand(0, 3);
        assertEquals(0, count("CANCELLED"));

        // The matching cancel is sent before release, so the worker sees it once the held read
        // resumes; the test then expects two CANCELLED broadcasts, the last naming this address,
        // and no file left behind.
        controller.withIntent(cancel(uri, 1000L)).startCommand(0, 4);
        release.countDown();
        await("CANCELLED", 2);
        assertEquals(uri, broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(0, count("DOWNLOADED"));
        assertFalse(new File(dir, "slow.mp3").exists());

        // The cancel requests themselves are no downloads.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        assertEquals(0, count("ERROR"));
    }

    @Test
    public void errorsAreBroadcast() throws Exception {
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");

        // With no handler for this path the server answers 404, and the error message must contain
        // that status.
        start(request("/missing.mp3", dir.getPath()));
        Intent notFound = await("ERROR", 1);
        assertEquals(url("/missing.mp3"), notFound.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(notFound.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));

        // The served type carries a charset parameter while the listed type does not, and the
        // request must still be refused with no file written.
        Intent page = request("/page.mp3", new File(dir, "page.mp3").getPath());
        page.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        start(page);
        assertEquals("Unacceptable content-type.", await("ERROR", 2).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(new File(dir, "page.mp3").exists());

        // A request without TO_PATH is rejected with the app's error_invalid_parameters string.
        Intent noTarget = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        noTarget.putExtra(PREFIX + "extra.FROM_URI", url("/track.mp3"));
        start(noTarget);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                await("ERROR", 3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(0, count("DOWNLOADED"));
    }

    /**
     * Content-Length always announces the full body; with pause set only the first 3 MiB are
     * written and flushed, then the handler waits up to 20 s for release before sending the rest,
     * and finally closes the exchange even when interrupted.
     */
    private void send(HttpExchange exchange, String type, byte[] body, boolean pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            int half = pause ? 3 * 1024 * 1024 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (pause) {
                release.await(20, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static byte[] body() {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Bytes vary with position and, through i >> 11, from one 2 KiB block to the next, so
            // a misordered or truncated copy fails the array comparison.
            body[i] = (byte) (i * 31 + (i >> 11));
        }
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url(path));
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        return intent;
    }

    private Intent cancel(String uri, long timestamp) {
        // No component is set; the intent goes straight to the controller, never through
        // startService.
        Intent intent = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
        return intent;
    }

    private void start(Intent intent) {
        // Every request uses start id 1; the cancel test sends its cancels with ids 2 to 4.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private int count(String action) {
        // Idles the main looper first, so broadcasts posted from the worker thread are delivered
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs the main looper until the n-th broadcast of the action has arrived, and returns it.
     */
    private Intent await(String action, int n) throws InterruptedException {
        // Gives up after 20 real seconds, the same as the slow handler's wait; the 10 ms sleep
        // between polls leaves the worker thread time to run.
        long deadline = System.currentTimeMillis() + 20000;
        while (count(action) < n) {
            assertTrue("no " + action + " broadcast", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        Intent found = null;
        int seen = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action) && ++seen == n) {
                found = intent;
            }
        }
        return found;
    }
}
