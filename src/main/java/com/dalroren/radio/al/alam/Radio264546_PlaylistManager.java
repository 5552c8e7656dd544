/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus to a field and
 * to private SharedPreferences, so static helpers such as isLoading can check progress from other
 * components without a service instance. A successful load or expand stores the playlist in a
 * static field. Expand and save read that field, so they need a playlist loaded or set beforehand.
 * A cancel intent is handled in onStartCommand on the main thread: it flags the service and
 * cancels the active loader or expander.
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

public class Radio264546_PlaylistManager extends IntentService {

    /**
     * These are the actions the service accepts. They share the prefix returned by getActionPrefix
     * with the broadcast names.
     */
    private static final String ACTION_LOAD =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.CANCEL";

    /**
     * These broadcasts go out through LocalBroadcastManager, so only receivers registered in this
     * process get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, without the Radio264546 segment. The
     * same keys appear in incoming intents and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This preferences file holds the last status, so the status outlives a single service run.
     */
    private static final String PREFS_NAME =
            "com.dalroren.radio.al.alam.Radio264546.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** Default maximum playlist age: one day. */
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Set in onCreate; every broadcast sent by this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written by updateStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread when a cancel arrives, and checked by the worker in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for the current load or, after a save, the loader wrapping the saved
     * playlist. onStartCommand and onDestroy cancel it by writing its state field.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist shared across requests. It is replaced after each successful load or expand,
     * and expand and save read it.
     */
    static private Playlist currentPlaylist;

    /**
     * The expander of the latest expand request, kept so that a cancel can reach it while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio264546_PlaylistManager() {
        super("Radio264546_PlaylistManager");
    }

    /**
     * Builds and returns an {@link Intent} with some obvious default settings.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(
                ACTION_LOAD,
                null,
                ctx,
                Radio264546_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness test in loadPlaylist, so a load built here
        // never yields STALE. An intent without this extra gets the one-day default instead.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the file through a new loader and returns the playlist only when the load completes
     * and is fresh enough. Every other outcome returns null and leaves the reason in status, which
     * onHandleIntent then puts in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age compares the stored timestamp with
                // the moment the request started, not with the end of a slow load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING, a load that failed without an
                // exception sets ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, which exceeds maxAge, so the result is STALE and null. A negative
                    // age means the timestamp lies in the future, and that also counts as stale.
                    long age = (now - loader.timestamp);
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that passed the freshness
                        // test.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND rather than as a general load error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last saved by updateStatus, and returns UNKNOWN when nothing has been
     * stored yet. It reads preferences rather than the field, so it works from any component of
     * the app.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctw.
                getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getSharedPlaylist() {
        return currentPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns {@code true} if, and only if, this service is expanding a
     * {@link Playlist}.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if, and only if, this service is loading a
     * {@link Playlist}.
     */
    static boolean isLoading(ContextWrapper ctx) {
        // EXPANDING also makes this return true.
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {@code true} if, and only if, this service is saving a
     * {@link Playlist} or expanding one.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles destruction of this component; make sure to cancel any active
     * {@link Playlist.PlaylistLoader} (unless saving) or {@link Playlist.PlaylistExpander}
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so destroying the service does not mark a save in
        // progress as cancelled. The loader is cancelled by setting its state directly, while the
        // expander has its own cancel method.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; nothing is done then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted first, so isLoading reports true for the whole request.
            updateStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);

            // A missing or empty file name gives ERROR_LOADING and an error broadcast. That
            // broadcast has no file name extra when the name is null.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
                // a playlist was returned.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getSharedPlaylist sees the new one.
                            Radio264546_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }

        }
        else if (ACTION_EXPAND.equals(action)) {

            Playlist plainPlaylist = null;
            Playlist expandedPlaylist = null;
            Resources res = null;
            boolean success = false;
            boolean saveAfterExpanding = false;
            String playlistId = "";

            // The status changes to EXPANDING before the shared playlist is checked, so even a
            // request with no playlist briefly reports it.
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever getSharedPlaylist holds, normally the result of an
            // earlier load.
            plainPlaylist = getSharedPlaylist();
            if (plainPlaylist != null) {
                playlistId = plainPlaylist.id;
                // These are ids of string-array resources. Each array is fetched from the app's
                // Resources and handed to the expander.
                final int files_res_id = intent
                        .getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                final int titles_res_id = intent
                        .getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                final int descriptions_res_id = intent
                        .getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int track_types_res_id = intent
                        .getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only an empty file name rules out saving here. A null name passes this test, but
                // savePlaylist then ends with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent
                        .getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false));
                // A cancel that arrived before expansion starts ends the request at once, without
                // creating an expander.
                if (cancelled) {
                    expandedPlaylist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            plainPlaylist != null ?
                                    plainPlaylist.id :
                                        null);
                    return;
                }
                else if (plainPlaylist != null
                        && (res = getResources()) != null) {
                    // The expander starts from the plain playlist's id and folder and also copies
                    // its description and image, so the expanded playlist keeps them.
                    expander = new Playlist.PlaylistExpander(
                            plainPlaylist.id,
                            plainPlaylist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(files_res_id);
                        String[] titles = res.getStringArray(titles_res_id);
                        String[] descriptions = res.getStringArray(
                                descriptions_res_id);
                        String[] trackTypes = res.getStringArray(
                                track_types_res_id);
                        expander.description = plainPlaylist.description;
                        expander.image = plainPlaylist.image;
                        // expand takes the four arrays in the order files, titles, descriptions,
                        // track types, and build produces the new playlist.
                        expandedPlaylist = expander
                                .expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                .build();
                    }
                }
                // Success needs a built playlist and an expander that was not cancelled during the
                // run. The cancel branch is checked first, so a cancel wins over a finished build.
                success = (
                        expandedPlaylist != null
                        && (expander == null || !expander.isCancelled()));
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (success) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist also
                    // becomes below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio264546_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread right after the expanded broadcast.
                    // The status therefore moves from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, intent
                                .getStringExtra(
                                        EXTRA_FILENAME));
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves the shared playlist. savePlaylist sets SAVING again itself and handles a null
            // playlist or file name.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(getSharedPlaylist(), intent
                    .getStringExtra(
                            EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests comes through onStartCommand().
        }
    }

    /**
     * Writes the playlist through a loader built around it, which replaces the loader field. It
     * then broadcasts PLAYLIST_SAVED with the file name, or an error with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String targetFile) {
        if (playlist == null
                || targetFile == null
                || "".equals(targetFile)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFile, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, targetFile);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, targetFile);
                broadcaster.sendBroadcast(broadcast);
            }
            catch (IOException tbl) {
                tbl.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(targetFile, null);
            }
        }
    }

    /**
     * Receivers can match the action and broadcast names above with this prefix; the extra keys
     * use a different one.
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.";
    }

    /**
     * This runs on the main thread, outside the worker's queue, so a cancel takes effect while an
     * earlier request is still in onHandleIntent. The cancel intent still goes to super, which
     * queues it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The file name and playlist id extras are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a readStatus
     * from another component right after this call sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,
                        newStatus.name());
                editor.commit();
            }
        }
    }

}
