/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the main thread.
 * It flips the volatile flag and cancels the loader or expander that the worker checks once its
 * step returns. Each step records a status, both in a field and in shared preferences, so the
 * static query helpers can read it from any context. The static currentPlaylist is set by LOAD and
 * replaced by EXPAND, and EXPAND and SAVE read it, so they need a prior LOAD or
 * setCurrentPlaylist. Results go out as local broadcasts carrying filename, playlist id or status
 * extras.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Radio265009_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance, which ends once its queue is empty. It stays
     * null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio265009_PlaylistManager() {
        super("Radio265009_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.LOAD", null, packageContext
                , Radio265009_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is not found or throws. The status
     * it leaves tells these cases apart, except a cancelled read, which sets none and leaves
     * LOADING. On success it notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the request. For
                // example, with a maximum age of 1000 and a timestamp 1500 before now, age is 1500
                // and the result is STALE. A timestamp later than now gives a negative age, which
                // is also rejected when a maximum is set.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled read sets no status here; a failed one sets ERROR_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                } else {
                    final long age = now - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService sees the playlist before onHandleIntent stores it in
                // currentPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Stays UNKNOWN when nothing has been stored yet, for example before any setStatus call in
        // this app.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio265009.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix of the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        // Matches the leading part of every action and broadcast string this service uses.
        return "com.dalroren.radio.al.alam.Radio265009.PlaylistManager.";
    }

    /**
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio265009_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when there is no playlist or filename, or when
     * the write throws. On success it reports SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a CANCEL that arrives during the save targets this
        // save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            // Returning here skips the error reporting below, which only an IOException reaches.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.dalroren.radio.al.alam.Radio265009.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from another context after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intentError = new Intent();
        intentError.setAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentError.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentError.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast in onHandleIntent and
        // savePlaylist goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; a running expansion is
        // still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default maximum age applies; createLoadIntent
                // always sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265C00L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns and takes precedence, so even a
                // loaded playlist is reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                        intentLoaded.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                } else {
                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
                    // if the loader reported failure.
                    intentNotLoaded.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                    intentNotLoaded.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied into a local, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                final Playlist current = currentPlaylist;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    String[] tracks = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0x00);
                    final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0x00);
                    final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x00);
                    final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x00);
                    // The filename extra doubles as the save target after expansion.
                    final String save = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // SAVE_AFTER_EXPANDING is read only when the filename is not empty; otherwise
                    // saving stays off.
                    if (!"".equals(save)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel received before this point skips reading the resources and
                    // expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.folder);
                            if (expander != null) {
                                tracks = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Title, author and description are copied onto the expander so
                                // the built playlist keeps the current playlist's metadata.
                                expander.title = current.title;
                                expander.author = current.author;
                                expander.description = current.description;
                                playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expansion discards whatever expand produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist becomes
                        // the expanded one only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after AudioService has been told,
                            // and before the broadcast goes out.
                            currentPlaylist = playlist;
                            intentExpanded.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving runs on the same worker thread after the broadcast. savePlaylist
                        // then overwrites EXPANDED with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, save);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265009.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader or expander
                // again unless a save is in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to be queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
