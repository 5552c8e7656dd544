/*
 * Runs playlist work on the IntentService worker queue: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the loaded one plus four string-array resources, and SAVE writes the
 * loaded playlist to a file. The loaded playlist is kept in a static field. EXPAND and SAVE act on
 * whatever LOAD, a successful EXPAND or setLoadedPlaylist last stored there, and finding none ends
 * in an error status. Each step writes its PlaylistStatus to private SharedPreferences, which the
 * static query methods read back from any context, and each LOAD, EXPAND and SAVE ends with a
 * local broadcast. CANCEL is caught in onStartCommand, ahead of the queue, and sets flags that the
 * worker checks between steps.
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

public class Radio264229_PlaylistManager
extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. Once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current LOAD, or the wrapper around the playlist during a save.
     * onStartCommand and onDestroy mark it CANCELLED from the main thread while the worker may
     * still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion that is still
     * running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives a single instance, which IntentService stops once its queue
     * is empty. EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, reported by broadcastError and PLAYLIST_NOT_LOADED. Other
     * components read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Radio264229_PlaylistManager() {
        super("Radio264229_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Updates the field, then persists the enum name under STATUS. commit() writes synchronously
     * on the worker thread, so a receiver that calls getStatus after a broadcast sees the value
     * set before it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalroren.radio.al.alam.Radio264229.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads what setStatus stored and gives UNKNOWN when the preferences or the STATUS key are
     * missing. valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264229.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return playlistStatus;
        if (!sharedPreferences.contains("STATUS")) return playlistStatus;
        String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(statusName);
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio264229_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio264229_PlaylistManager.getStatus(contextWrapper);
        PlaylistStatus comparedStatus = PlaylistStatus.EXPANDING;
        if (playlistStatus != comparedStatus) return false;
        return true;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio264229_PlaylistManager.getStatus(contextWrapper);
        PlaylistStatus comparedStatus = PlaylistStatus.SAVING;
        if (playlistStatus == comparedStatus) return true;
        comparedStatus = PlaylistStatus.EXPANDING;
        if (playlistStatus != comparedStatus) return false;
        return true;
    }

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS 0 switches off the age
     * check in loadPlaylist, which only applies a positive limit. Without this extra,
     * onHandleIntent would fall back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.LOAD", null, context, Radio264229_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, it sets ERROR_SAVING and sends an ERROR broadcast with the filename. The
     * playlist is wrapped in a PlaylistLoader stored in the loader field, which is why onDestroy
     * checks for SAVING before cancelling that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                // SAVED is stored before PLAYLIST_SAVED goes out, so receivers that query
                // getStatus see the new status.
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns null if the load is cancelled, fails, is stale or hits an I/O error. Cancellation
     * leaves the status as it was, which is LOADING when called from onHandleIntent. A failure
     * sets ERROR_LOADING, and the other cases set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Captured before load runs, so the age is measured from the start of loading, not
                // its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000. With
                    // maxAgeMillisecs 50,000 the result is STALE, and with 0 the check is skipped.
                    // A timestamp after now gives a negative age.
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * The STATUS extra carries the current status, so callers set the error status before calling.
     * FILENAME and PLAYLIST_ID are added only when not null. LocalBroadcastManager delivers the
     * intent only inside this process.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, and onCreate runs before any intent is handled,
        // so it is always set by the time a worker step sends.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save wrapper, so it is not marked CANCELLED.
        // Otherwise a pending or running load is stopped, and so is a pending or running
        // expansion.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent, and createLoadIntent
            // always sets 0.
            long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // A CANCEL can arrive at any point during loadPlaylist. Any of the three flags
                // turns the result into CANCELLED_LOADING with an ERROR broadcast, even when a
                // playlist was loaded.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Reached when nothing was cancelled but there is no playlist. The status left
                    // by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out with
                    // PLAYLIST_NOT_LOADED.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // A null or empty filename never reaches loadPlaylist.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Works on the static playlist, so a playlist must already be stored there in this
            // process. Otherwise the result is ERROR_EXPANDING with an ERROR broadcast that
            // carries no ids.
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // All four ids default to 0 when absent, and each one is passed to getStringArray,
                // so callers must supply every one of them.
                int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // A CANCEL that arrived before expansion starts is stopped here. One that arrives
                // during expand is caught by the isCancelled check after the build.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked before looking at the result, so a cancelled run reports
                // CANCELLED_EXPANDING even when build() returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // Order on success: EXPANDED is set, AudioService is told, then
                    // currentPlaylist is replaced and PLAYLIST_EXPANDED is broadcast. If a save
                    // was requested, the status then moves on to SAVING, and then to SAVED or
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves the static playlist. With none stored, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancelling is handled in onStartCommand
        "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect while a LOAD or EXPAND is still running on the worker. The CANCEL intent is
     * still passed on to super and queued afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks for the service to stop. onDestroy then cancels any loader or expander that is
            // still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
