/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read it from any context. A loaded or expanded playlist is kept
 * in the static currentPlaylist. EXPAND reads that playlist as its source and SAVE writes it out,
 * so both need an earlier LOAD or a setCurrentPlaylist call. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags and cancels the active loader or expander before
 * stopping the service.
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

public class Radio264984_PlaylistManager extends IntentService {

    /**
     * Prefix for actions and broadcasts. With its trailing dot removed it also names the
     * shared-preferences file that holds the status, which is
     * "com.dalroren.radio.al.alam.Radio264984.PlaylistManager".
     */
    static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264984.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and read without locking. It is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread but cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; the same holds for expander and cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a CANCEL intent. Any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Radio264984_PlaylistManager() {
        super("Radio264984_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check. Without this extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(ACTION_LOAD);
        loadIntent.setClass(context, Radio264984_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, invalid data, staleness, a missing file or an I/O error. On
     * cancellation the status is left as the caller set it; invalid data sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age runs from the loader's timestamp to the moment just before load started.
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds
                // maxAge, so the result is STALE and null. A timestamp in the future gives a
                // negative age, which is also STALE. A maxAge of 0 or less skips the check.
                long age = timestamp - loader.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only on this fresh path, never for stale, missing
                    // or failed loads.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status setStatus last committed, or UNKNOWN if none is stored; the file name
     * must match the one setStatus uses. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE
        );
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio264984_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The loader that wraps the playlist is kept in the loader field. There, onDestroy leaves it
     * alone while the status is SAVING, but a CANCEL in onStartCommand still flags it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // setStatus must run before broadcastError, because broadcastError copies the current
            // status into EXTRA_STATUS; the same order is kept at every error site.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastTrigger = new Intent();
            broadcastTrigger.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastTrigger.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastTrigger.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastTrigger);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and commits the name to preferences synchronously, so a readStatus call
     * right afterwards returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, and adds the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastTrigger = new Intent();
        broadcastTrigger.setAction(BROADCAST_ERROR);
        broadcastTrigger.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastTrigger.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastTrigger.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastTrigger.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastTrigger);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count as loading here, while isSavingOrExpanding groups SAVING
     * with EXPANDING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every handler and broadcast helper uses it, and onCreate runs
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown an active load is marked cancelled through its state, except while saving,
        // so a save in progress keeps running. Any pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoading is true for the whole load. A null or
                // empty filename then ends the request at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default max age is 1000*60*60*24 = 86,400,000 ms,
                // that is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a CANCEL that arrives mid-load
                // reports CANCELLED_LOADING even if a playlist came back. A cancelled expander
                // left over from an earlier EXPAND also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastTrigger = new Intent();
                        broadcastTrigger.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastTrigger.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcastTrigger.putExtra(EXTRA_FILENAME, filename);
                        broadcastTrigger.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastTrigger);

                    }
                } else {
                    Intent broadcastTrigger = new Intent();
                    broadcastTrigger.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastTrigger.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell the cases apart.
                    broadcastTrigger.putExtra(EXTRA_STATUS, status.name());
                    broadcastTrigger.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastTrigger);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist from four parallel string arrays named by resource
                // ids. With no current playlist it fails with ERROR_EXPANDING and an error
                // broadcast that carries no ids.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist;
                Playlist temp = currentPlaylist;
                if (temp != null) {
                    final String playlistId = temp.id;
                    // Each id defaults to 0 when absent, and all four must name string-array
                    // resources for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this test, and then savePlaylist ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL already handled stops the expansion before any resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (temp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that CANCEL or onDestroy can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(temp.id, temp.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // copy the playlist's properties to the expander
                                playlistExpander.description = temp.description;
                                playlistExpander.author = temp.author;
                                playlistExpander.image = temp.image;
                                playlist = playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else
                        playlist = null;
                    // A cancelled expander takes precedence over a built playlist and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastTrigger = new Intent();
                            broadcastTrigger.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastTrigger.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastTrigger.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastTrigger);
                        }
                        // Saving afterwards moves the status from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and sends a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService feeds queued intents to one worker thread, so CANCEL is acted on here on
        // the main thread rather than waiting behind the running request. The intent is still
        // queued below, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // active loader or expander.
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }



}
