/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the loaded one plus string-array resources,
 * and SAVE writes the held playlist to a file. All three actions share the static currentPlaylist,
 * so a LOAD or a setCurrentPlaylist call has to come first or EXPAND and SAVE have nothing to work
 * on. Each step records a PlaylistStatus both in a field and in private SharedPreferences, where
 * the static status checks read it from other components. Results go out as local broadcasts, and
 * CANCEL is handled in onStartCommand rather than in the queue.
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
 * As an IntentService, its onHandleIntent runs on a single background thread with intents waiting
 * their turn, while onStartCommand and onDestroy run on the main thread.
 */
public class Radio264554_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile. It starts as UNKNOWN for each new service instance, whatever the preferences hold.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or expander of the most recent job even after it finishes, so
     * onStartCommand and onDestroy on the main thread can flag whichever one is in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND this
     * instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio264554_PlaylistManager() {
        super("Radio264554_PlaylistManager");
    }

    /**
     * Builds the intent that callers pass to startService for a LOAD. The filename is required,
     * since onHandleIntent rejects a null or empty one.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio264554_PlaylistManager.ACTION_LOAD, null, context, Radio264554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load the playlist from local app storage even if it's old
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads through a fresh PlaylistLoader kept in the loader field so a cancel can reach it
	 * mid-load. It returns null on failure, cancellation or staleness and sets the status to say
	 * which, except that a bare cancellation leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before load() so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            // Load the playlist from local storage
            loader.load(this, filename);
            // If cancelled or aborted, return
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Check playlist age
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 &&
                (age < 0 || age > maxAgeMillisecs)) {
                // Playlist is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Get the newly loaded playlist
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Make the playlist available to AudioService
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);                
        }
		return playlist;
	}

    // Reads the persisted status
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Works without a service instance by reading the same preference file and key that
        // setStatus writes. It falls back to UNKNOWN when no STATUS entry exists yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                                                    "com.dalroren.radio.al.alam.Radio264554.PlaylistManager", 
                                                    Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String strStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(strStatus);
        }
        return playlistStatus;
    }

    //* Parameters for the service actions *//

    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";

    // Maximum age of local playlist files in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource array Ids
    private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether to save the playlist after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // PlaylistStatus from PlaylistManager
    private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

    // Identifies the playlist associated with a broadcast
    private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared prefix for every action and broadcast name, so receivers can build the same strings
     * to match what this service sends.
     */
    public static String getActionPrefix()
    {
        return "com.dalroren.radio.al.alam.Radio264554.PlaylistManager.";
    }

    // IntentService can perform these actions via startService(Intent)
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts are high-level events (someone may not be listening!)
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * LOADED and EXPANDED broadcasts carry the playlist id, while NOT_LOADED and ERROR carry the
     * status name. The filename goes along wherever the action had one.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Static, so the playlist outlives a service instance. LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and other components reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;



    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action sets its in-progress status before doing any work, so status checks made
        // meanwhile see LOADING, EXPANDING or SAVING.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, max age defaults to one day (1000*60*60*24 = 86,400,000 ms).
                // createLoadIntent sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // Fails at once with ERROR_LOADING and an error broadcast, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, because a cancel arrives on the main thread
                // while loading runs. The expander test also sees an expander left cancelled by an
                // earlier job in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                if (playlist != null) {
                	if (playlist != null) {
                        Intent called = new Intent();
                        called.setAction(BROADCAST_PLAYLIST_LOADED);
                        called.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        Radio264554_PlaylistManager.currentPlaylist = playlist;

                        called.putExtra(EXTRA_FILENAME, filename);
                        called.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(called);
					}
				} else {
                    // The status name in this broadcast tells receivers why nothing loaded, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent called = new Intent();
                    called.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    called.addCategory(Intent.CATEGORY_DEFAULT);
                    called.putExtra(EXTRA_STATUS, status.name());
                    called.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(called);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever currentPlaylist holds, whether it came from LOAD,
                // setCurrentPlaylist or an earlier EXPAND.
                Playlist msterPlaylist = Radio264554_PlaylistManager.currentPlaylist;
                if (msterPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = msterPlaylist.id;

            	// Each id defaults to 0 when its extra is absent. All four arrays are fetched, and
            	// getStringArray throws Resources.NotFoundException for an id that names no array,
            	// so an EXPAND intent needs all four set to valid string-array ids.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // after the EXPANDED broadcast has already gone out.
                boolean saveAfterExpanding = !"".equals(saveFileName) 
                                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                 
                Playlist playlist = null;
                // Unlike LOAD, a cancel is checked before any expanding work as well as after it.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (msterPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the master's id and folder, and the master's
                        // description, author and image are copied over before expand() runs.
                        expander = new Playlist.PlaylistExpander(msterPlaylist.id, msterPlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = msterPlaylist.description;
                            expander.author = msterPlaylist.author;
                            expander.image = msterPlaylist.image;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                	return;
                }

                // On success the expanded playlist replaces currentPlaylist, so a later SAVE or
                // EXPAND works on it rather than on the master. The broadcast carries the expanded
                // playlist's id.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the master.
                    AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
                        Intent called = new Intent();
                        called.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        called.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio264554_PlaylistManager.currentPlaylist = playlist;

                        playlistId = playlist.id;
                        called.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(called);
					}
                    // If the expanded playlist has to be saved, do it now
                    if (saveAfterExpanding)
                        savePlaylist(playlist, saveFileName);
                } else {
                    // Reported with the master's id so receivers know which playlist failed to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes currentPlaylist to the filename extra. If no playlist is held yet or no
                // filename is given, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio264554_PlaylistManager.currentPlaylist, 
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, preemptive cancellation is handled at the onStartCommand() level
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a CANCEL reach a job
        // already running on the worker thread. The loader is stopped through its state field and
        // the expander through cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stop the service after the current intent has been completed
            stopSelf ();
        }
        // The CANCEL intent is still queued here and later ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves through a new PlaylistLoader that wraps playlist and replaces the loader field, so a
     * later cancel or onDestroy checks the saver rather than the old loader. A null playlist or a
     * null or empty filename gives ERROR_SAVING and an error broadcast without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent called = new Intent();
                called.setAction(BROADCAST_PLAYLIST_SAVED);
                called.addCategory(Intent.CATEGORY_DEFAULT);
                called.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(called);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);                               
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first so the status name in any broadcast sent next matches. commit()
        // writes synchronously, so readStatus elsewhere sees the new value once this returns.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                                                   "com.dalroren.radio.al.alam.Radio264554.PlaylistManager", 
                                                   Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status comes from the field, so callers must call setStatus first to send the right
        // reason. The filename and playlist id are added only when non-null.
        Intent called = new Intent();
        called.setAction(BROADCAST_ERROR);
        called.addCategory(Intent.CATEGORY_DEFAULT);
        called.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            called.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            called.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(called);
    }

    static Playlist getCurrentPlaylist()
    {
        // Returns the shared reference itself, so a caller sees a later replacement by LOAD or
        // EXPAND only by calling again.
        return Radio264554_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Uses the persisted status, so the answer reflects the last setStatus call even when no
        // service instance is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets callers seed the playlist that EXPAND and SAVE will use without running a LOAD.
        Radio264554_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, which lets a save
        // in progress finish. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
