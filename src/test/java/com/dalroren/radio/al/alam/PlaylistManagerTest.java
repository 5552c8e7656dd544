/*
 * Drives the station's playlist manager service through its EXPAND, SAVE, LOAD and CANCEL intents,
 * and reads each outcome from the local broadcasts it sends back. Playlists come from an
 * in-process HTTP server on a free loopback port. The Manager subclass answers the track-file
 * array from the static files field, so a test sets files before it starts a manager or sends an
 * expand. setUp registers one receiver for every broadcast. sent() drains the main looper, renders
 * each broadcast as "ACTION STATUS" and clears the list, so each assertion sees only what arrived
 * since the previous one. The last test repeats the flow for every manager the manifest declares,
 * finding each one's static playlist accessors by reflection.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Radio264104's playlist manager, sent the intents its station sends, on playlists served from
 * 127.0.0.1. Only the station's track arrays are swapped for ones that name this server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Station-specific prefix: requests are MANAGER + "action.X" and replies arrive as MANAGER +
     * "broadcast.X".
     */
    private static final String MANAGER = "com.dalroren.radio.al.alam.Radio264104.PlaylistManager.";
    /**
     * Extras keep this one prefix for every station, which is why the last test combines it with
     * each station's own action prefix.
     */
    private static final String EXTRA = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
    /**
     * Used both as the SAVE target and as the LOAD source, and checked against the FILENAME extra
     * of the loaded broadcast.
     */
    private static final String FILE = "Radio264104_playlist.json";

    /**
     * Static because Robolectric creates Manager itself, so its getResources can only reach the
     * test's tracks through a shared field.
     */
    private static String[] files = {};

    /** The station's manager, reading its track arrays from the test's. */
    public static class Manager extends Radio264104_PlaylistManager {
        /**
         * Wraps the real resources with the same assets, metrics and configuration, so only
         * getStringArray answers differently and every other lookup still reads the app's own
         * resources.
         */
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The files id gets the test's array as it is. Every other id gets one
                    // generated entry per file, so all four arrays have equal length: types are
                    // "stream" for http URLs and "asset" otherwise, and titles and descriptions
                    // are "Entry i". For {"intro.mp3", base + "station.m3u"}, the types are
                    // {"asset", "stream"} and the titles are {"Entry 0", "Entry 1"}.
                    if (id == R.array.Radio264104_track_files)
                        return files;
                    String[] texts = new String[files.length];
                    for (int i = 0; i < texts.length; i++)
                        texts[i] = id != R.array.Radio264104_track_types ? "Entry " + i
                                : files[i].startsWith("http") ? "stream" : "asset";
                    return texts;
                }
            };
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Counted down once the slow handler is entered, which tells the test the expansion is now
     * blocked on the network.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Holds the slow handler until tearDown releases it, or for 20 s at most.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Mixes a relative entry under an #EXTINF title, a blank line, a comment and an absolute
        // URL. The expected list shows that "live/morning" resolves against the playlist URL to
        // base + "live/morning" and takes the title "Morning show", while the untitled URL keeps
        // its source's "Entry 1".
        serve("/station.m3u", "#EXTM3U\n#EXTINF:-1,Morning show\nlive/morning\n\n# backup\n" + base + "live/night\n");
        // File1 is absolute and has Title1; File2 is relative and untitled, so it resolves to base
        // + "pls/two" and keeps the source title "Entry 2".
        serve("/station.pls", "[playlist]\nFile1=" + base + "pls/one\nTitle1=First\nFile2=pls/two\nNumberOfEntries=2\n");
        // Never sends a response: it blocks on slowRelease, then closes the exchange with no
        // headers, so an expansion that reaches it waits until it is cancelled.
        server.createContext("/slow.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                slowAsked.countDown();
                try {
                    slowRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.close();
            }
        });
        server.start();
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next.
        Radio264104_PlaylistManager.setCurrentPlaylist(null);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        // An intent matches only if all its categories appear in the filter, so listing the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on slowRelease, and stop(0) then closes the server without
        // waiting for open exchanges.
        slowRelease.countDown();
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length header uses the UTF-8 byte count, so it matches exactly what is
                // written.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private static Manager start() {
        // onHandleIntent is later called directly on the calling thread, so each request is
        // finished, and its broadcasts are queued, before the next line runs.
        return Robolectric.buildService(Manager.class).create().get();
    }

    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action);
        // A null filename leaves the extra out entirely, which the failure test uses for the
        // missing-name case.
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Points the expansion at the four arrays that Manager answers from files; save decides
     * whether PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private static Intent expand(boolean save) {
        Intent intent = intent("EXPAND", FILE);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio264104_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio264104_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio264104_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio264104_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS". */
    private List<String> sent() {
        // LocalBroadcastManager delivers on the main looper, so it must run before broadcasts is
        // read. For example, a NOT_LOADED intent with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
        // STALE", and an intent without STATUS becomes just the action.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            sent.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return sent;
    }

    private void givePlaylist() {
        // Installs a current playlist carrying the station id and folder. The last block of the
        // failure test shows that an expand fails without one.
        Playlist.PlaylistExpander station = new Playlist.PlaylistExpander("com.dalroren.radio.al.alam.Radio264104",
                "Radio264104/radio_playlist");
        Radio264104_PlaylistManager.setCurrentPlaylist(station.build());
    }

    @Test
    public void expandsSavesLoadsAndCancels() throws Exception {
        // A local asset, an m3u URL and a pls URL, so one expand covers all three kinds of source.
        files = new String[] {"intro.mp3", base + "station.m3u", base + "station.pls"};
        givePlaylist();
        Manager manager = start();
        manager.onHandleIntent(expand(true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent().toString());
        assertEquals(PlaylistStatus.SAVED, Radio264104_PlaylistManager.readStatus(manager));

        // With the playlist cleared, the checks below prove that LOAD rebuilt it from the saved
        // file.
        Radio264104_PlaylistManager.setCurrentPlaylist(null);
        Intent load = intent("LOAD", FILE);
        // One day in milliseconds; the file was written moments ago, so it is well within that
        // age.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(load);
        // Drained here so that the raw extras of the first broadcast can be read before sent()
        // clears the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.dalroren.radio.al.alam.Radio264104", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("[PLAYLIST_LOADED]", sent().toString());
        Playlist loaded = Radio264104_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio264104/radio_playlist", loaded.folder);
        // Three sources become five items: the asset passes through, and each playlist URL yields
        // two entries. An entry with its own title (#EXTINF, Title1) uses that title, and the rest
        // take "Entry i" from the index of the source they came from.
        String[] uris = {"intro.mp3", base + "live/morning", base + "live/night", base + "pls/one", base + "pls/two"};
        String[] titles = {"Entry 0", "Morning show", "Entry 1", "First", "Entry 2"};
        assertEquals(uris.length, loaded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], loaded.getUri(i));
            assertEquals(titles[i], loaded.getItem(i).title);
            // Only the first item is an asset, and every item taken from a playlist URL is a live
            // stream.
            assertEquals(i == 0, loaded.getItem(i).isAsset());
            assertEquals(i > 0, loaded.getItem(i).type.isLiveStream());
        }

        files = new String[] {"intro.mp3", base + "slow.pls"};
        final Manager busy = start();
        // The expansion blocks inside the HTTP request, so it runs on its own thread while this
        // thread sends CANCEL.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                busy.onHandleIntent(expand(false));
            }
        });
        worker.start();
        // Waits until the request has actually reached the server, so the cancel arrives in the
        // middle of the expansion.
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        // Sent through onStartCommand while the expand is still running on the worker. The
        // expected ERROR CANCELLED_EXPANDING shows that it reaches the running expansion.
        busy.onStartCommand(intent("CANCEL", null), 0, 2);
        worker.join(10000);
        assertEquals("[ERROR CANCELLED_EXPANDING]", sent().toString());
        // A cancelled expand leaves in place the exact instance that was loaded before.
        assertTrue(Radio264104_PlaylistManager.getCurrentPlaylist() == loaded);
    }

    @Test
    public void failuresEndInTheirErrorBroadcasts() throws Exception {
        Manager manager = start();
        // No filename and an empty filename both give ERROR_LOADING, an absent file gives
        // NOT_LOADED with NOT_FOUND, and SAVE with no current playlist (cleared in setUp) gives
        // ERROR_SAVING.
        manager.onHandleIntent(intent("LOAD", null));
        manager.onHandleIntent(intent("LOAD", ""));
        manager.onHandleIntent(intent("LOAD", "missing.json"));
        manager.onHandleIntent(intent("SAVE", FILE));
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_LOADING, PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_SAVING]",
                sent().toString());

        files = new String[] {base + "station.m3u"};
        givePlaylist();
        manager.onHandleIntent(expand(true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent().toString());
        // Two days old, past the one day a load without a max age allows.
        JSONObject saved = new JSONObject(read(FILE));
        // Only the timestamp is rewritten, so its age is the sole reason the next load is refused.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(saved.toString().getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(intent("LOAD", FILE));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", sent().toString());

        // The port was free a moment ago and now has no listener, so fetching gone.m3u fails to
        // connect and the expand reports ERROR_EXPANDING.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        files = new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/gone.m3u"};
        manager.onHandleIntent(expand(true));
        assertEquals("[ERROR ERROR_EXPANDING]", sent().toString());
        // files is read only when the intent is handled, so serving the path afterwards still
        // works. A pls with zero entries also counts as an expansion error.
        files = new String[] {base + "empty.pls"};
        serve("/empty.pls", "[playlist]\nNumberOfEntries=0\n");
        manager.onHandleIntent(expand(false));
        assertEquals("[ERROR ERROR_EXPANDING]", sent().toString());

        // With no current playlist, the expand fails and the current playlist stays null instead
        // of being created.
        Radio264104_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(expand(false));
        assertEquals("[ERROR ERROR_EXPANDING]", sent().toString());
        assertNull(Radio264104_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Each manager the manifest declares answers its own station's intents, under the names that
     * station sends and listens for.
     */
    @Test
    public void everyDeclaredManagerAnswersItsStation() throws Exception {
        // Reads the service list from the manifest through the package manager, so every declared
        // manager is covered without naming one.
        ServiceInfo[] services = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        // onHandleIntent is protected on IntentService; making it accessible lets the test call it
        // on managers whose class is known only at run time.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // Gives each track a 60000 ms duration and a 100 ms preparation delay, so the player's
        // ShadowMediaPlayer can prepare them.
        for (String track : context.getResources().getStringArray(R.array.Radio264104_track_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 100));
        int managers = 0;
        for (ServiceInfo service : services) {
            if (!service.name.endsWith("_PlaylistManager"))
                continue;
            managers++;
            Class<?> type = Class.forName(service.name);
            // For example, Radio264104_PlaylistManager gives the station Radio264104.
            String station = type.getSimpleName().replace("_PlaylistManager", "");
            Method set = null;
            Method get = null;
            // The setter and getter are found by shape, not by name: a static void method taking
            // one Playlist, and a static method with no parameters that returns a Playlist.
            for (Method method : type.getDeclaredMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (!Modifier.isStatic(method.getModifiers()))
                    continue;
                if (parameters.length == 1 && parameters[0] == Playlist.class && method.getReturnType() == void.class)
                    set = method;
                if (parameters.length == 0 && method.getReturnType() == Playlist.class)
                    get = method;
            }
            set.setAccessible(true);
            get.setAccessible(true);
            // Every station gets a playlist built from Radio264104's arrays, but with its own id
            // and the folder station + "/playlist".
            set.invoke(null, new Playlist.PlaylistExpander(station, station + "/playlist").fromResources(context,
                    R.array.Radio264104_track_files, R.array.Radio264104_track_titles,
                    R.array.Radio264104_track_descriptions, R.array.Radio264104_track_types).build());
            IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // Actions and broadcasts use the station's own prefix, while the extras keep EXTRA.
            String prefix = "com.dalroren.radio.al.alam." + station + ".PlaylistManager.";
            List<String> sent = new ArrayList<String>();
            BroadcastReceiver receiver = receiver(prefix, sent);
            String file = station + "_playlist.json";
            Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file);
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file);
            Intent missing = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json");
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio264104_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio264104_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio264104_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio264104_track_types);
            // SAVE then LOAD should give "PLAYLIST_SAVED file" and "PLAYLIST_LOADED file station".
            handle.invoke(manager, save);
            handle.invoke(manager, load);
            // Delivers the save and load broadcasts before the player is started.
            shadowOf(Looper.getMainLooper()).idle();
            // The player waits for the station's playlist and is handed the expanded one.
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, station)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(context, 0,
                            new Intent(prefix + "action.LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // Has no FILENAME and no SAVE_AFTER_EXPANDING extra, so only PLAYLIST_EXPANDED with
            // the station id follows.
            handle.invoke(manager, expand);
            handle.invoke(manager, missing);
            // Taken right after the expand, and checked below to be the same instance the player
            // ended up with.
            Playlist expanded = (Playlist) get.invoke(null);
            // The expected ERROR file CANCELLED_LOADING shows that this cancel, sent while nothing
            // is running, still stops the load that comes after it.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
            handle.invoke(manager, load);
            shadowOf(Looper.getMainLooper()).idle();
            // Each station registers a fresh receiver, so removing it keeps receivers from piling
            // up across the loop.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // The station is the assertion message, so a failure names the manager that broke.
            assertEquals(station, "[PLAYLIST_SAVED " + file + ", PLAYLIST_LOADED " + file + " " + station
                    + ", PLAYLIST_EXPANDED " + station + ", PLAYLIST_NOT_LOADED none.json NOT_FOUND"
                    + ", ERROR " + file + " CANCELLED_LOADING]", sent.toString());
            assertEquals(station, station + "/playlist", expanded.folder);
            // assertSame shows that the player, once started with the station's load intent, holds
            // the very playlist the expand produced.
            assertSame(station, expanded, player.getPlaylist());
        }
        // Counts the managers the manifest declares; adding or removing one changes this number.
        assertEquals(132, managers);
    }

    /**
     * Unlike sent(), this appends FILENAME, PLAYLIST_ID and STATUS in that fixed order, each one
     * only if present, e.g. "PLAYLIST_LOADED Radio264104_playlist.json Radio264104".
     */
    private BroadcastReceiver receiver(final String prefix, final List<String> sent) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder text = new StringBuilder(intent.getAction().substring((prefix + "broadcast.").length()));
                for (String extra : new String[] {"FILENAME", "PLAYLIST_ID", "STATUS"}) {
                    if (intent.hasExtra(EXTRA + extra))
                        text.append(' ').append(intent.getStringExtra(EXTRA + extra));
                }
                sent.add(text.toString());
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    private String read(String name) throws IOException {
        InputStream in = context.openFileInput(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1; each pass writes only the n bytes actually filled.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
