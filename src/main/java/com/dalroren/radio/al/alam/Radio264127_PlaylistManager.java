/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and keeps the result in a static current playlist that the static getters and setters
 * share with other code. Each step writes its status to SharedPreferences, so the static
 * readStatus helpers can query it even when no instance is running, and each outcome is announced
 * by a local broadcast. EXPAND and SAVE work on whatever current playlist is held, so a successful
 * LOAD or a setCurrentPlaylist call must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags and cancels the active loader or expander so the worker's checks see
 * it.
 */
package com.dalroren.radio.al.alam;

import static com.dalroren.radio.al.alam.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264127_PlaylistManager extends IntentService {

    /**
     * TAG also names the SharedPreferences file that holds the status under PREF_STATUS.
     */
    private static final String TAG = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age for a LOAD intent that lacks EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is
     * 24 hours.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the stored status; broadcastError reports it as the reason for an error.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static so that it outlives this instance: later EXPAND or SAVE intents may run in a new
     * instance and must still find the playlist.
     */
    private static Playlist currentPlaylist;

    public Radio264127_PlaylistManager() {
        super("Radio264127_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age is above 0, so a file of any age loads.
     */
    static Intent buildLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio264127_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Cancelled after open sets
     * no status here, so LOADING stays stored; failed after open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Kept in a field so that onStartCommand and onDestroy can cancel a load in progress.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                }
                // Example with the one-day default: a timestamp two days old gives fileAge
                // 172,800,000, above 86,400,000, so STALE; a timestamp in the future gives a
                // negative age and is STALE too.
                final long fileAge = now - loader.timestamp;
                if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(STALE);
                    return null;
                }
                final Playlist playlist = loader.getPlaylist(this);
                setStatus(FRESH);
                // AudioService hears of the new playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch(final FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Works from any ContextWrapper because it reads the stored status, not the service's field;
     * it gives UNKNOWN if nothing was ever stored, and the stored string must be a PlaylistStatus
     * name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String file) {
        // A null playlist or a null or empty file name ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if(playlist == null || file == null || "".equals(file)) {
            setStatus(ERROR_SAVING);
            broadcastError(file, null);
            return;
        }
        setStatus(SAVING);
        // The loader field is reused for saving; onDestroy leaves it running while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, file);
            setStatus(SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, file);
            broadcastManager.sendBroadcast(broadcast);
        } catch(final IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Updates the field and the stored value; commit() writes synchronously, so a readStatus call
     * after this returns sees the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as the reason, and the file name and playlist id
     * only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the stored status, so they answer correctly from outside the service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads and expansions in progress are cancelled when the service is destroyed, but a save
        // is left to finish.
        if(status != SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true during the whole load.
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
            if(filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancellation overrides whatever status loadPlaylist left, such as LOADING, with
            // CANCELLED_LOADING.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
        } else if(ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first so isExpanding and the other helpers report it while the
            // work runs.
            setStatus(EXPANDING);

            // A local copy, so a setCurrentPlaylist call during expansion does not change the
            // playlist being expanded.
            final Playlist playlist = currentPlaylist;
            if(playlist != null) {
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // The four array resource ids have to be supplied, since the default 0 names no
                // resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name or a missing flag means no save; a missing file name (null)
                // still lets the flag through, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that came before this point skips the expansion entirely.
                if(cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel the
                        // expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if(expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries playback state over, so the expanded playlist keeps the
                            // repeat and shuffle modes.
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            // The expansion runs synchronously on this thread and build() returns
                            // the new playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // A cancelled expander counts as a cancellation even when a playlist was built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expandedPlaylist != null) {
                    // Order: EXPANDED is stored, AudioService is told, the shared playlist is
                    // replaced and broadcast, and only then is it saved, so SAVING and SAVED come
                    // after EXPANDED.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, file);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist to expand: ERROR_EXPANDING is broadcast with no playlist id.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist turns this into ERROR_SAVING.
            setStatus(SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // DO NOTHING.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // The flag is never reset in this instance, so any later LOAD or EXPAND it handles
                // ends as cancelled.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches the start of the action and broadcast names, so receivers can filter on it; the
     * extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264127.PlaylistManager.";
    }
}
