/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus
 * in a private SharedPreferences file through setStatus, so the static helpers such as isLoading
 * can read progress from any context. Results go out as local broadcasts whose actions start with
 * getActionPrefix. A successful load or expand replaces the static currentPlaylist, which later
 * expand and save requests take as input, so they need a load or setCurrentPlaylist first. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile state that the worker
 * checks between steps.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264132_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance while the process lives and is shared by every
     * request; load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL request on the main thread and read on the worker thread, hence
     * volatile; it is never reset within one instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread to stop a running load.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status, also written to SharedPreferences; broadcasts read their
     * STATUS extra from this field.
     */
    private volatile PlaylistStatus status;

    public Radio264132_PlaylistManager() {
        super("Radio264132_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the one-day default of 86400000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.LOAD", null, context, Radio264132_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. A cancel returns without a new
     * status, so it stays LOADING; a failure stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive max age rejects playlists that are too old or dated in the future
                final long age = currentTimeMillis - this.loader.timestamp;
                // For example, with timestamp 1000, load start 5000 and a max age of 3000, the age
                // is 4000, so the playlist is rejected as STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works on any ContextWrapper so other components can poll the status; it gives UNKNOWN when
     * the preferences or the STATUS key are absent, and valueOf throws for a stored name that is
     * not in the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264132.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus status = unknown;
        if (sharedPreferences != null) {
            status = unknown;
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio264132_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader; onDestroy sees the SAVING status and leaves this loader
            // running.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                // After an I/O failure, control falls through to the ERROR_SAVING path below.
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Writes the field first, then the preference; commit is synchronous, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dalroren.radio.al.alam.Radio264132.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

    static Playlist getCurrentPlaylist() {
        return Radio264132_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND in progress counts as loading; with isSaving below, it makes both helpers true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running loader in any other status is
        // marked cancelled so the load stops.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so it is visible even for
                // requests that fail at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Checked even when a playlist came back, so a cancel that arrives during the
                    // load overrides the result with CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Radio264132_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // A null result without a cancel broadcasts PLAYLIST_NOT_LOADED, whose STATUS
                    // extra carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from the last load or expand; without one the
                // request ends below with ERROR_EXPANDING and an error broadcast with no ids.
                final Playlist current = Radio264132_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // All four ids must name string-array resources, because each is passed to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id and folder and copies
                            // its author, description, category and image.
                            this.expander = new PlaylistExpander(current.id, current.folder);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = current.author;
                                this.expander.description = current.description;
                                this.expander.category = current.category;
                                this.expander.image = current.image;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand is reported as
                    // CANCELLED_EXPANDING and the expanded result is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a later SAVE writes the expanded version.
                            Radio264132_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING, so the stored status ends up describing the save.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // stores ERROR_SAVING.
                this.savePlaylist(Radio264132_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService queues intents behind the running job, so a cancel must act here, on the
        // main thread, to reach a load or expand already in progress.
        if (intent != null && "com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancel checks; the intent still goes
            // to the superclass, so it is queued and reaches onHandleIntent, which takes no action
            // for it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
