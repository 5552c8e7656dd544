/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and stores a status in shared preferences that
 * the static helpers can read from any context. A load reads a file through PlaylistLoader, checks
 * its age and, on success, stores the result in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist and four string-array resources, and can then save it. A save
 * writes currentPlaylist to a named file. A cancel intent is handled in onStartCommand on the main
 * thread, so it reaches a loader or expander still running on the worker, which is why those
 * fields are volatile.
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

/**
 * This {@link android.app.IntentService} handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264150_PlaylistManager extends IntentService {

    // PlaylistManager Actions
    private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264150.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // PlaylistManager Status broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Error broadcasts always carry EXTRA_STATUS with the status name at send time, plus the
     * filename or playlist id when known.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // PlaylistManager extra item keys
    private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

    /**
     * Resource ids of the string arrays read by the expand action; each defaults to 0 when absent
     * and all four arrays are fetched, so a caller must supply every id.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when EXTRA_FILENAME is not the empty string; a null filename still lets it
     * through, and savePlaylist then ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns the age check off; createLoadIntent passes 0, and an intent
     * without this extra gets one day (86,400,000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Set in onCreate; every outcome goes out through this local broadcaster, so receivers must be
     * registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written by the worker in loadPlaylist, savePlaylist and the expand branch, and read and
     * cancelled from the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory mirror of the persisted status, kept in step by setStatus; it starts at UNKNOWN in
     * each new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this class, so every later load or expand
     * handled by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance in the process; it is the input to expand
     * and save and is replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio264150_PlaylistManager() {
        super("Radio264150_PlaylistManager");
    }

    /**
     * Answers from the persisted status, not from a live service, so it works with no instance
     * running but reports whatever status was last committed.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as saving, since an expand can end by saving.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is missing; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Must name the same preferences file and key as setStatus, or the status written there is
        // never seen here.
        SharedPreferences prefs = cw.getSharedPreferences("com.dalroren.radio.al.alam.Radio264150.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that expand and save work on without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit load intent for startService; a max age of 0 turns the staleness check
     * off, so a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time; each branch persists a starting
     * status before doing work, so readStatus can show progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && (!"".equals(filename))) {
                    Playlist result = loadPlaylist(filename, maxAgeMs);
                    // A result is published only if no cancel reached the service, the loader or
                    // the expander; otherwise CANCELLED_LOADING overwrites whatever status
                    // loadPlaylist left, even FRESH.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent infoBroadcast = new Intent();
                                infoBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = result;
                                infoBroadcast.putExtra(EXTRA_FILENAME, filename);
                                infoBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(infoBroadcast);
                            }
                        } else {
                            // The status sent here is the one loadPlaylist left behind: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled open.
                            Intent infoBroadcast = new Intent();
                            infoBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            infoBroadcast.putExtra(EXTRA_STATUS, status.name());
                            infoBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(infoBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist result = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works from currentPlaylist; with none, the branch ends as ERROR_EXPANDING with
                // no id in the error broadcast.
                Playlist unexpanded = currentPlaylist;
                if ((unexpanded != null)) {
                    String unexpandedId = unexpanded.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpand = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename))
                    saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read, and currentPlaylist stays unexpanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the id and folder, and copies the description of the
                            // unexpanded playlist.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = unexpanded.description;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand() wins over a built result: the result is
                    // dropped and currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                        return;
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced with the result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent infoBroadcast = new Intent();
                            infoBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            infoBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(infoBroadcast);

                        }
                        // Saving follows the expanded broadcast, so receivers see EXPANDED first,
                        // then SAVED or an error, while the status moves EXPANDED, SAVING, SAVED.
                        if (saveAfterExpand) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends as ERROR_SAVING if there is no current
                // playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
     * work that is already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state directly; code that checks
                    // isCancelled afterwards sees this.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, including a cancel, for onHandleIntent, which
        // does nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each save wraps the playlist in a new loader stored in the shared field, replacing any
     * earlier loader, so later cancels in onStartCommand or onDestroy target this one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent infoBroadcast = new Intent();
                infoBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                infoBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(infoBroadcast);
                // The early return on success means the error lines below run only on bad input or
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist, or null when the load was cancelled, failed, found no file or found a
     * stale file, leaving the matching status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open returns null; a cancel leaves status at LOADING, a
                // failure sets ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: the load starts at 10,000,000 ms and the file's timestamp is
                    // 9,000,000, so the age is 1,000,000 ms; that passes a one-day limit but is
                    // STALE against a 500,000 ms limit.
                    long ageMs = loadStartTime - loader.timestamp;
                    // A negative age, meaning the timestamp is later than the load start, is
                    // treated as stale as well.
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent's cancellation check
                    // decides which broadcast to send.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously on the worker, so a readStatus call that comes after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264150.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the status in force at call time, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent infoBroadcast = new Intent();
        infoBroadcast.setAction(BROADCAST_ERROR);
        infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        infoBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            infoBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            infoBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(infoBroadcast);
    }

    /**
     * Null until a load, expand or setCurrentPlaylist has stored a playlist in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
