/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves one fake MP3. Each
 * test binds a fresh service and then does the system's part by hand: runStartedServices runs the
 * onHandleIntent of every started service on the test thread and idles the main looper so local
 * broadcasts arrive. A registered receiver records every cache broadcast for last() and
 * awaitBroadcast to inspect. setUp clears the saved map, and tearDown destroys every service it
 * created and stops the server.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The broadcast actions and extra names are built on this prefix.
     */
    private static final String PREFIX = "com.dalroren.radio.al.alam.";
    /**
     * The map file lives in the app's files directory, which is where deleteFile and
     * getFileStreamPath look.
     */
    private static final String MAP = "audio_cache.dat";
    /**
     * These bytes are compared as they are, so they need not be real audio.
     */
    private static final byte[] SONG = "not really an mp3, but the bytes of one".getBytes();

    /**
     * Kept in the order received, so last() finds the latest broadcast of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service that runStartedServices creates, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private Context context;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /song.mp3 has a handler. Any other path, such as /missing.mp3, gets the server's
        // 404 reply.
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The length sent matches SONG exactly, so the client reads a complete body.
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SONG);
                // Closing the exchange ends the response.
                exchange.close();
            }
        });
        server.start();

        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // These are the six cache actions the tests check.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Removes any map saved earlier, so the new service finds nothing to load.
        context.deleteFile(MAP);
        // Registered before each service is created, and cachesTrackSavesMapAndLoadsItBack does it
        // again before it restarts the service.
        AudioCacheService.registerMap(MAP, null);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The main service is destroyed first, then those runStartedServices created.
        controller.destroy();
        for (ServiceController<?> other : started) {
            other.destroy();
        }
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    @Test
    public void cachesTrackSavesMapAndLoadsItBack() throws Exception {
        String uri = url("/song.mp3");
        service.selectFile(MAP);
        runStartedServices();
        // true means the download was queued. The next runStartedServices performs it.
        assertTrue(service.queueDownload(uri));
        runStartedServices();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        String path = service.getFilePath(uri);
        // The cached file holds exactly the bytes the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // Finishing the download also saves the map under its file name.
        assertEquals(MAP, last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(context.getFileStreamPath(MAP).exists());

        // A new service, with nothing registered, loads the saved map.
        controller.destroy();
        AudioCacheService.registerMap(MAP, null);
        startCacheService();
        assertFalse(service.isAvailable(uri));
        service.selectFile(MAP);
        runStartedServices();

        assertEquals(MAP, last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isAvailable(uri));
        assertTrue(service.getItem(uri).cached);
        assertEquals(path, service.getFilePath(uri));
        // getFilePath also accepts the item's stored file name and gives the same path.
        assertEquals(path, service.getFilePath(service.getItem(uri).fileName));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = url("/song.mp3");
        service.selectFile(MAP);
        service.queueDownload(uri);
        runStartedServices();
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        // The test waits in real time rather than running started services, so the delete may
        // finish on another thread.
        assertTrue(service.deleteItem(uri));
        awaitBroadcast("DELETED");

        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).cached);
        // After deletion the record stays, as READY and not cached.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void downloadRules() throws Exception {
        String uri = url("/song.mp3");
        service.selectFile(MAP);
        runStartedServices();

        // A server error leaves the item in ERROR and ends the foreground state.
        String missing = url("/missing.mp3");
        assertTrue(service.queueDownload(missing));
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
        // After the failure the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached item is reported at once: no download starts and no notification stays.
        service.queueDownload(uri);
        runStartedServices();
        assertTrue(service.queueDownload(uri));
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        // No intent is waiting, so the cached track started no download service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without a network nothing is queued or deleted.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, both calls return false and start nothing.
        assertFalse(service.queueDownload(url("/other.mp3")));
        assertFalse(service.deleteItem(uri));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnMap() throws Exception {
        String uri = url("/song.mp3");
        service.selectFile(MAP);
        runStartedServices();
        service.queueDownload(uri);
        service.selectFile("other.dat");
        // The download runs only now, after the switch to other.dat.
        runStartedServices();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.isAvailable(uri));
        // The finished download must be recorded in the map that was selected when it was queued.
        // That map is read from disk here, because the service now holds other.dat.
        AudioCacheMap saved = AudioCacheLoader.load(context, MAP);
        assertTrue(saved.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeLoadTakesInAnotherMapAndDeletesItsFile() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(uri, new File(context.getFilesDir(), "song.mp3").getPath());
        legacy.setState(uri, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.save(context, "Radio264104_cache.dat", legacy);
        service.selectFile(MAP);
        runStartedServices();

        service.requestLoad("Radio264104_cache.dat");
        runStartedServices();
        // One more idle delivers work posted by the load before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(uri).state);
        // The legacy file may be deleted after the load finishes, so the test polls for it.
        awaitDeleted(context.getFileStreamPath("Radio264104_cache.dat"));

        // A merged or missing file is never asked for again.
        service.requestLoad("Radio264104_cache.dat");
        service.requestLoad("missing_cache.dat");
        runStartedServices();
        service.requestLoad("missing_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void mergeKeepsAFileTheTakenRecordNamesInsideTheDirectory() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheMap current = new AudioCacheMap(null);
        // createPath gives a path inside the cache directory, whose parent folders may not exist
        // yet.
        File file = new File(current.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        current.setPath(uri, file.getPath());
        current.setCached(uri, true);
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setPath(uri, file.getName());
        loaded.setCached(uri, true);

        // After the merge, the file must still exist, and the record must keep the full path.
        current.merge(loaded);
        assertTrue(file.exists());
        assertEquals(file.getPath(), current.getPath(uri));
    }

    /**
     * Creates the service, binds it and unwraps the ServiceBinder. The controller holds the
     * service strongly, so get() does not return null here.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /**
     * Does the system's part: runs each service the app started, one intent at a time, and
     * delivers the broadcasts that follow, until no service is left to start.
     */
    private void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The first idle delivers anything still pending before the loop starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no intent is left, because handling one intent may start further services.
        while ((intent = application.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> other = Robolectric.buildService(type, intent).create();
            started.add(other);
            // onHandleIntent is protected, so it is called through reflection. This runs it on the
            // test thread and waits for it to finish, instead of on IntentService's worker.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(other.get(), intent);
            // Delivers the broadcasts this intent posted before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String url(String path) {
        // The port is the one the server was given in setUp.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent last(String action) {
        // Idles first so that pending local broadcasts reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // Scans all recorded broadcasts and keeps the last match, so the newest one wins.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        assertNotNull("no " + action + " broadcast", found);
        return found;
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        // Polls for up to 10 seconds of real time, idling the main looper every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Any matching broadcast counts, including one received before the call.
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                    return;
                }
            }
            assertTrue("no " + action + " broadcast", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private void awaitDeleted(File file) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls the same way until the file is gone, and fails after 10 seconds.
        while (file.exists()) {
            assertTrue(file + " is not deleted", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
