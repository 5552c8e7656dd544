/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through PlaylistLoader and checks its age. EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources through PlaylistExpander. SAVE writes
 * currentPlaylist to a file. Each job records its progress as a PlaylistStatus, both in a field
 * and in shared preferences, so other components can poll it through readStatus and its helpers.
 * Cancellation arrives through onStartCommand, which flags a running loader or expander from
 * outside the worker thread.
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

public class Radio264104_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.dalroren.radio.al.alam";
    private static final String WILD_SUFFIX = ".";

    private static final String PREFS_ROOT = "com.dalroren.radio.al.alam.Radio264104";
    private static final String PREFS_SUFFIX = "PlaylistManager";
    /**
     * Resolves to "com.dalroren.radio.al.alam.Radio264104.PlaylistManager". One preferences file
     * under this name holds the status written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = PREFS_ROOT + WILD_SUFFIX + PREFS_SUFFIX;

    private static final String PREFS_KEY_STATUS = "STATUS";
    // Intent actions
    private static final String ACTION_PREFIX = PREFS_ROOT + WILD_SUFFIX + PREFS_SUFFIX + WILD_SUFFIX + "action";
    /**
     * ACTION_PREFIX equals PREFS_NAME + ".action", so this action is
     * "com.dalroren.radio.al.alam.Radio264104.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    // Intent broadcasts
    private static final String BROADCAST_PREFIX = PREFS_ROOT + WILD_SUFFIX + PREFS_SUFFIX + WILD_SUFFIX + "broadcast";
    /**
     * Every broadcast name starts with PREFS_NAME + ".broadcast", for example
     * "...Radio264104.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Built from PACKAGE_NAME rather than PREFS_ROOT, so extras read
     * "com.dalroren.radio.al.alam.PlaylistManager.extra.*" and do not begin with
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + WILD_SUFFIX + PREFS_SUFFIX + WILD_SUFFIX + "extra";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Marked volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects, while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers through the static
     * accessors. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value setStatus wrote to preferences. broadcastError and the NOT_LOADED
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a CANCEL intent. It is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled = false;

    /** Creates an IntentService. */
    @SuppressWarnings("deprecation")
    public Radio264104_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio264104_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so a file of any age
     * is parsed. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always consider the playlist file to be fresh
        return intent;
    }

    /**
     * Returns null when opening was cancelled or failed, when the file is too old, missing or
     * unreadable. A cancelled open leaves the status as LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // read, not from its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    // Cancelled: fall through to return null
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - this.loader.timestamp;
                    // For example, with the one-day default of 86,400,000 ms, a file stamped
                    // 172,800,000 ms before now is STALE. A timestamp later than now gives a
                    // negative age, which is also STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Fresh file - parse it
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist or sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename ends in ERROR_SAVING and an error broadcast without
        // creating a loader. For example, an ACTION_SAVE with no current playlist lands here.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. Because onDestroy skips cancelling the loader while the
            // status is SAVING, a save in progress is left to finish.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The SAVED broadcast carries only the filename, not the playlist id.
                    this.localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value. Callers must set the status before broadcastError,
                // which reads this.status.
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name. The filename and playlist id
     * extras are added only when they are non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns "com.dalroren.radio.al.alam.Radio264104.PlaylistManager.", which is a prefix of
     * every action and broadcast name declared above.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + WILD_SUFFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // UNKNOWN is returned when nothing has been stored yet. Otherwise the stored enum name is
        // turned back into a PlaylistStatus.
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This helper and the two below read the persisted status rather than the field, so they work
     * from any component without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any job broadcasts. onCreate runs before IntentService delivers the
        // first intent to onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save can still
        // complete. A running or pending expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order. A
        // null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for as long as the
                // file is being read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);;
                // When the extra is absent, the limit is 86,400,000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L); // 1 day
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // On cancellation the returned playlist is dropped and currentPlaylist is left
                    // unchanged, even if loadPlaylist already handed the playlist to AudioService.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding true until the
                // job ends.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                // The old id is kept for the error broadcasts below, because the expanded playlist
                // may be null.
                String playlistId = (oldPlaylist == null ? null : oldPlaylist.id);
                // Each id defaults to 0 when its extra is absent. All four must name string-array
                // resources, because getStringArray below throws Resources.NotFoundException
                // otherwise and nothing here catches it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename, !"".equals(null) is true, so saving still follows the
                // extra. savePlaylist then rejects the null filename with ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Expanding needs a current playlist. Without one, the error broadcast carries
                // neither a filename nor an id.
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        // Returning here skips the expander checks below, so the only report is
                        // the CANCELLED_EXPANDING error.
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Id, folder, title, author and description are copied from the
                            // current playlist. Only the tracks come from the resource arrays.
                            this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = oldPlaylist.title;
                                this.expander.author = oldPlaylist.author;
                                this.expander.description = oldPlaylist.description;
                                // A null result from build falls through to ERROR_EXPANDING below.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expand takes precedence over any result, and the built
                    // playlist is discarded.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // read the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast. It moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no current playlist or an empty filename, savePlaylist turns this into
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach a job that onHandleIntent is still running.
        // Every intent, including CANCEL, is still passed to super and queued, and CANCEL then
        // hits the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
