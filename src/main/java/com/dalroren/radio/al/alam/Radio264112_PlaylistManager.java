/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string under getActionPrefix(). Every step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers even when the service is not running. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist call must come before them. CANCEL acts in
 * onStartCommand on the main thread by raising a flag and cancelling the active loader or
 * expander, which the worker checks after each long step.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264112_PlaylistManager extends IntentService {
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can only cancel the most
     * recent loader; volatile because those run on the main thread while onHandleIntent runs on
     * the worker.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Created by each EXPAND request and kept afterwards, so a later LOAD still sees its cancelled
     * state in the check after loading.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps; nothing
     * shown resets it within this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a destroyed service instance within the process and is shared by
     * every instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Copy of the last setStatus value, used to fill EXTRA_STATUS in broadcasts; code outside the
     * service reads the persisted copy through readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio264112_PlaylistManager() {
        super("Radio264112_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null,
                context, Radio264112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent that lacks
        // this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without changing the status if the loader still reports running or pending;
     * onHandleIntent then sees isRunning() and reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAge) {
        Playlist playlist = null;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before load(), so the age is measured against the time the load started.
                long now = System.currentTimeMillis();
                fileStore.load(this, pFilename);

                if (fileStore.isRunning() || fileStore.isPending()) {
                    return playlist;
                }

                // Example: with maxAge 86,400,000 (one day), a file loaded 90,000,000 ms ago is
                // stale. A negative age, from a timestamp later than now, is stale too. A max age
                // of 0 or less skips the check.
                long age = now - fileStore.timestamp;
                if (pMaxAge > 0 && (age < 0 || age > pMaxAge)) {
                    /* STALE playlist */
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context and returns UNKNOWN when nothing
     * has been stored yet; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(), MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Example: "com.dalroren.radio.al.alam.Radio264112.PlaylistManager.", so LOAD becomes
     * "com.dalroren.radio.al.alam.Radio264112.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Radio264112." + PLAYLIST_MANAGER + ".";
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    /**
     * Serves both the SAVE action and EXPAND with saving enabled. A null playlist or a null or
     * empty filename ends in ERROR_SAVING plus an error broadcast, and the filename goes into that
     * broadcast only if it is non-null.
     */
    private void savePlaylist(Playlist pPlaylist, String filename) {
        if (pPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistLoader(pPlaylist);
        if (fileStore == null) return;

        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()
                    + BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns; it
     * blocks, which is acceptable because every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus with the error
     * before calling this; receivers must allow for a missing filename or playlist id.
     */
    private void broadcastError(String filename, String expandedId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers reflect the last persisted status, which stays stored until the next
     * setStatus, even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast below can
        // rely on this being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that an in-progress save is not marked
        // cancelled; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null
                    && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                // Set first so isLoadingOrExpanding is true for the whole read, including the
                // filename check just below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = pIntent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = pIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Treats any of three conditions as a cancellation: the CANCEL flag, a loader that
                // had not finished when loadPlaylist returned, or a cancelled expander left over
                // from an earlier EXPAND.
                if (cancelled || (fileStore != null && fileStore.isRunning())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is whatever loadPlaylist set, for example STALE for a file
                // older than maxAge, or NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getCurrentPlaylist gets the
                    // new playlist.
                    Radio264112_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                /* read expansion params */
                final Playlist current = currentPlaylist;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandedListId = current.id;
                // Every id must name a string-array resource, because all four are passed to
                // getStringArray below.
                int filesId = pIntent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesId = pIntent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = pIntent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = pIntent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // For example, a null filename passes the empty-string test because
                // "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && pIntent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (current == null) {
                        playlist = null;
                    } else {
                        /* expand the current playlist */
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                        current.id,
                                        current.folder);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesId);
                                String[] titles = resources
                                        .getStringArray(titlesId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesId);
        
                                /* assign non-track metadata from current playlist */
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.source = current.source;
        
                                playlist = expander
                                        .expand(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during expand() is reported as
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedListId);
                    return;
                }
                if (playlist != null) {
                    // The order is EXPANDED, then AudioService, then the broadcast, then the
                    // optional save, whose statuses (SAVING, then SAVED or ERROR_SAVING) replace
                    // EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    /* tell the Player */
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio264112_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedListId);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist current = currentPlaylist;
                final String filename = pIntent
                        .getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(current, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                /* cancel is handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier request is still running in onHandleIntent; super still queues the intent,
     * which then reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null
                && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PACKAGE_NAME = "com.dalroren.radio.al.alam";
    private static final String PLAYLIST_MANAGER = "PlaylistManager";

    /* action and broadcast names are relative to getActionPrefix() */
    private static final String ACTION_ = "action.";
    private static final String BROADCAST_ = "broadcast.";
    /**
     * Extras are absolute, not under getActionPrefix(). For example, EXTRA_FILENAME is
     * "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", without ".Radio264112".
     */
    private static final String EXTRA_ = PACKAGE_NAME + "." + PLAYLIST_MANAGER
            + ".extra.";

    private static final String ACTION_LOAD = ACTION_ + "LOAD";
    private static final String ACTION_CANCEL = ACTION_ + "CANCEL";
    private static final String ACTION_SAVE = ACTION_ + "SAVE";
    private static final String ACTION_EXPAND = ACTION_ + "EXPAND";

    /**
     * For example, a receiver listens for
     * "com.dalroren.radio.al.alam.Radio264112.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_
            + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_
            + "MAX_AGE_MILLISECS";

    /**
     * The stored value is the PlaylistStatus name(), kept in the preferences file named by
     * getPreferencesName().
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * For example, "com.dalroren.radio.al.alam.Radio264112.PlaylistManager", which is the action
     * prefix without its trailing dot.
     */
    private static String getPreferencesName() {
        return PACKAGE_NAME + ".Radio264112." + PLAYLIST_MANAGER;
    }


}
