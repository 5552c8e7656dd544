/*
 * Runs playlist work (load from a file, expand with resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast.
 * Progress is kept in the volatile status field and also committed to a private SharedPreferences
 * entry, so other components can poll it through the static getStatus, isLoading, isSaving and
 * isExpanding helpers. The playlist that was loaded or expanded is held in the static
 * currentPlaylist, which EXPAND and SAVE read, so a successful LOAD or a call to
 * setCurrentPlaylist must come before them. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags the service, cancels any live loader or expander and stops the
 * service.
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

public class Radio264552_PlaylistManager extends IntentService {
    /**
     * Prefix of the action strings, handed out by getActionPrefix; the EXTRA keys below use a
     * different prefix without the Radio264552 part, so they do not start with it.
     */
    private static final String ACTION_BASE = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.";
    public static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_ERROR = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 hours in milliseconds; LOAD falls back to this maximum age when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_OFFLINE_AGE_MILLISECS = 86400000;
    private static final String PM_SHARED_PREF = "com.dalroren.radio.al.alam.Radio264552.PlaylistManager";
    /**
     * Static, so it outlives one service instance and is shared with the static getters and
     * setters for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS, so setStatus
     * must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio264552_PlaylistManager() {
        super("Radio264552_PlaylistManager");
    }

    /**
     * Uses a maximum age of 0, which loadPlaylist treats as accept any age, so a load started this
     * way never ends STALE.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio264552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
     * left as the caller set it, usually LOADING; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the read, so the age measures the time from the stored timestamp to the
            // start of this load.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A non-positive maxAge accepts the stored playlist regardless of its age
            long age = now - this.loader.timestamp;
            // Example: maxAge 86400000 with a timestamp 90000000 ms old gives an age above the
            // limit, so the status is STALE and null is returned; a timestamp in the future gives
            // a negative age and is also STALE.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the committed value rather than the instance field, so it works from any component
     * without a running service; a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PM_SHARED_PREF, MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other code seed the playlist that a following EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise writes
     * through a PlaylistLoader wrapping the playlist and answers with PLAYLIST_SAVED or
     * PLAYLIST_ERROR; replacing this.loader makes onDestroy see the save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and static readers see the same value as the listener.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PM_SHARED_PREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason travels as EXTRA_STATUS, so callers set the error status first; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savedStatus = getStatus(context);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, so an
        // unfinished write is not cut short by the service being destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading is true for the whole read, including the empty-filename
                // rejection just below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_OFFLINE_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the other outcomes: a load stopped mid-read returns null
                // but is reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced only on success; a failed load leaves the
                    // previous one in place.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist expanded = null;
                // Copied into a local, so a later change to the static field cannot affect this
                // expansion.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = original.id;
                // Each id defaults to 0 when absent and goes unchecked to getStringArray, so the
                // caller must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it with ERROR_SAVING after the expansion has already been broadcast.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the original's id and folder, and author, description
                        // and image are copied across so the expanded playlist keeps that
                        // metadata.
                        this.expander = new Playlist.PlaylistExpander(original.id, original.folder);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.author = original.author;
                            this.expander.description = original.description;
                            this.expander.image = original.image;
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING even though no playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or PLAYLIST_ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded yet, it
                // is null and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // CANCEL was already acted on in onStartCommand, so the worker thread does nothing
                // more with it.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach a
        // LOAD or EXPAND that is still busy on the worker; the intent is still passed on to super.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
