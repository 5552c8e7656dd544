/*
 * Runs on an IntentService worker thread to load a playlist file, expand the loaded playlist from
 * string-array resources, and save it, reporting outcomes through LocalBroadcastManager
 * broadcasts. Each step records a PlaylistStatus both in an instance field and in private
 * SharedPreferences, so other components can poll progress with readStatus, isLoading, isSaving
 * and isExpanding. The playlist from a successful load or expand is kept in a static field, and
 * expand and save both work on that field, so expand needs a prior successful load. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service, while onHandleIntent checks those flags after the work returns.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264550_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix from getActionPrefix, while extra keys use their
     * own fixed prefix, so receivers must match the exact strings built here.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;	//One Day

    /**
     * The preferences file holds a single key, STATUS, whose value is the name() of a
     * PlaylistStatus constant.
     */
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264550.PlaylistManager";
    private static final String PREFS_STATUS_NAME = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand, and read by expand, save and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Passing 0 as max age turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0, so a load started this way accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264550.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component that has a context; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * With no stored key the result is UNKNOWN; a stored string that names no PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                Radio264550_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if ((prefs != null) && prefs.contains(PREFS_STATUS_NAME)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()
            ));
        }

        return newStatus;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio264550_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * The expander and loader for the current operation are kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio264550_PlaylistManager() {
        super("Radio264550_PlaylistManager");
    }

    /**
     * Returns null if the loader is cancelled or finished after start, if the file is stale, or if
     * it fails to load. The early return on cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            PlaylistStatus newStatus;

            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader returns null without touching the status, leaving
                // onHandleIntent to see the cancel and report CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // age > max gives STALE; a timestamp later than now gives a negative age and is
                // also treated as STALE.
                long age = now - loader.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return playlist;
                }

                // FRESH is set and AudioService is told about the playlist before onHandleIntent
                // sends the loaded broadcast.
                playlist = loader.getPlaylist(this);

                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise status moves from SAVING to SAVED or, on IOException, to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        PlaylistStatus newStatus;

        if ((playlist != null)
                && (filename != null)
                && !filename.equals("")) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced with one that wraps the playlist being saved; onDestroy
            // leaves the loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                Radio264550_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS_NAME, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling this; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this service goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress, while a running or pending
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus newStatus;

                // LOADING is recorded before validation, so pollers see progress even for intents
                // that fail right away.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Intents from createLoadIntent always supply 0; only intents built elsewhere
                // without this extra get the one-day default.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !filename.equals("")) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel is reported if any of three signals is set: the service flag, the
                    // loader's state, or the expander's state.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so receivers can call
                            // getLoadedPlaylist as soon as they receive it.
                            loadedPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }

                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set in loadPlaylist.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(errorIntent);
                    return;
                }

                // Reached only when the filename extra is null or empty.
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                PlaylistStatus newStatus;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the last loaded or expanded playlist; without one the code
                // drops to ERROR_EXPANDING with no filename or id.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;

                    // Each array id defaults to 0 when absent, so callers must supply all four
                    // resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saving can be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrives before expansion starts is reported without building
                    // an expander.
                    if (cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.folder
                            );

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        types
                                ).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked after expand returns, catching a
                    // cancel that arrived during expansion.
                    if ((expander != null) && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // The order is EXPANDED, AudioService notification, broadcast, then an
                    // optional save, whose status (SAVED or ERROR_SAVING) replaces EXPANDED.
                    if (playlist != null) {
                        newStatus = PlaylistStatus.EXPANDED;
                        setStatus(newStatus);

                        // This call gets the new, expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the stored one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            loadedPlaylist = playlist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, null);
                return;
            }
            // Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
            // ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // A CANCEL intent is acted on in onStartCommand; here it and any unknown action do
            // nothing.
            if (!ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy, so a cancel takes effect at once
     * instead of waiting in the queue; the intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
