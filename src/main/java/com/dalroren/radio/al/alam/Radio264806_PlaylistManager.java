/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. The status field is only assigned in setStatus, which
 * also commits it to shared preferences, so the static readStatus and isLoading-style checks can
 * query it from any context. A successful load or expand stores its playlist in the static
 * currentPlaylist, which the expand and save actions then read, so one of those must come after a
 * load or setLoadedPlaylist. A CANCEL intent is acted on in onStartCommand, which sets flags and
 * loader or expander state that the worker checks after each stage.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264806_PlaylistManager extends IntentService {
    /**
     * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast, so callers must set it before
     * broadcasting; volatile because onDestroy reads it on another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
     * mark the running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so it outlives a single service instance; set after a successful load or expand, or
     * through setLoadedPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio264806_PlaylistManager() {
        super(Radio264806_PlaylistManager.class.getSimpleName());
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a playlist of any age; an intent without this
     * extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.LOAD", null, context,
                Radio264806_PlaylistManager.class);
        loadIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null when loading is cancelled, fails, or finds the playlist stale. After a cancel
     * the status is left as it was; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving in onStartCommand can reach
        // it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before load runs, so age is measured from the start of the load. For
                // example, with maxAgeMs 86400000 and a timestamp 1000 ms before now, the age is
                // 1000 and the playlist is accepted; a timestamp later than now gives a negative
                // age, which is rejected unless maxAgeMs is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMs = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMs <= 0L || (playlistAgeMs >= 0L && playlistAgeMs <= maxAgeMs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was saved yet. valueOf only accepts enum names, which holds
     * because setStatus stores status.name() under the same preferences file and key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio264806.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            savedStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return savedStatus;
    }

    /**
     * The action strings handled in onHandleIntent all start with this prefix followed by
     * "action.".
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejected requests still get an ERROR broadcast; a null fileName is simply left out of it
        // by broadcastError.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field while status is SAVING keeps onDestroy from marking this save
        // as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(
                    "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(
                    "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.dalroren.radio.al.alam.Radio264806.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whatever status was set last, which is why every caller sets an
     * error status first. FILENAME and PLAYLIST_ID extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null)
            errorIntent.putExtra(
                    "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra(
                    "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise a pending or running loader is marked
        // CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (workIntent == null)
            return;
        String action = workIntent.getAction();
        if ("com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.LOAD"
                .equals(action)) {
            // Status goes to LOADING before validation, so isLoading reports true even for a
            // request that is about to fail.
            setStatus(PlaylistStatus.LOADING);
            String fileName = workIntent
                    .getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
            // Without this extra the default is 86400000 ms, i.e. 24 hours; buildLoadIntent always
            // sends 0, meaning any age.
            long maxAgeMs = workIntent.getLongExtra(
                    "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMs);
            // Cancellation outranks the load result: even if a playlist was read, it is dropped
            // and currentPlaylist keeps its old value.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers calling getLoadedPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                            fileName);
                    intent.putExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                // The STATUS extra tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                // ERROR_LOADING as set by loadPlaylist.
                Intent intent = new Intent();
                intent.setAction(
                        "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS",
                        status.name());
                intent.putExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(intent);
            }
        } else if ("com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the shared playlist, so a load or setLoadedPlaylist must have stored one
            // first.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResourceId = 0;
            int titlesResourceId = 0;
            int descriptionsResourceId = 0;
            int trackTypesResourceId = 0;
            String filename = "";
            boolean save = false;
            // Each id defaults to 0 when absent; getStringArray throws Resources.NotFoundException
            // for an id it cannot find, so all four must name string-array resources.
            filesResourceId = workIntent
                    .getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                            0);
            titlesResourceId = workIntent
                    .getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                            0);
            descriptionsResourceId = workIntent
                    .getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
            trackTypesResourceId = workIntent
                    .getIntExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
            filename = workIntent
                    .getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
            // A null filename also passes this test; savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                save = workIntent.getBooleanExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
            }
            // A cancel that arrived before expansion began stops here without creating an
            // expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand or onDestroy can cancel it during
                    // expand.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResourceId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.image = playlist.image;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand wins over any result, and currentPlaylist keeps the
            // unexpanded playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(
                            "com.dalroren.radio.al.alam.Radio264806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    intent.putExtra(
                            "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // Saving happens after the EXPANDED broadcast, moving status on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (save)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.SAVE"
                .equals(action)) {
            // Saves the shared playlist; if none is loaded, savePlaylist sets ERROR_SAVING and
            // broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            String fileName = workIntent
                    .getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.CANCEL"
                .equals(action))
            ; // handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
        // of waiting behind the work already queued.
        if (startIntent != null) {
            String action = startIntent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264806.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, so it reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
