/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the loaded one plus four string-array resources, and SAVE writes the
 * loaded playlist to a file. Results go out as local broadcasts. The loaded playlist is kept in a
 * static field, so a later EXPAND or SAVE intent, or other classes, can reach it. Every status
 * change is also written to private SharedPreferences, which the static isLoading, isExpanding and
 * isSaving helpers read. A CANCEL intent is handled in onStartCommand, which flags the job and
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

public class Radio264218_PlaylistManager extends IntentService {

	/**
	 * Both are volatile because onStartCommand and onDestroy read and cancel them from the main
	 * thread while onHandleIntent runs on the worker thread. Each is replaced by the next job that
	 * loads, saves or expands.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts report
	 * this value, while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so for the rest of this instance's life
	 * any LOAD or EXPAND ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance: set after a successful load or expand, or
	 * through setLoadedPlaylist, and used as the input of EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio264218_PlaylistManager() {
		super(Radio264218_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit LOAD intent. The max age of 0 turns off the staleness check in
	 * loadPlaylist, whereas an intent without that extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.LOAD",
				null, 
				context, 
				Radio264218_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;

	}
	
	/**
	 * Returns the parsed playlist only when the loader neither fails nor is cancelled and the file
	 * passes the age check. Otherwise it returns null and leaves the status as it was (LOADING) on
	 * cancel.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when this load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // The age check applies only with a positive limit. With a limit of 86,400,000
                    // and a timestamp 90,000,000 ms before now, the age exceeds the limit, so the
                    // result is STALE and the method returns null; a timestamp later than now also
                    // counts as stale.
                    if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) { // negative age?!
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

	}
	
	/**
	 * Static, so other components can query the status through any ContextWrapper; returns UNKNOWN
	 * until a status has been written. setStatus stores name(), which valueOf maps back to the
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264218.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264218.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or
	 * an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the wrapper in the field lets a CANCEL mark it cancelled, though onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

	}

    /**
     * commit() writes synchronously, so readStatus sees the new status before any broadcast that
     * follows the call.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264218.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

	/**
	 * Every error broadcast carries the current status name, which tells receivers which failure
	 * or cancel occurred; the filename and playlist ID are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent localIntent = new Intent();
        localIntent.setAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(localIntent);

	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;

	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING
                ;

	}

	/**
	 * EXPANDING counts here as well as SAVING; an EXPAND intent with a filename and the save flag
	 * ends by calling savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
                ;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so
        // destroying the service does not cut a write short. An active expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        // IntentService hands intents to this method one at a time on its worker thread, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to 86,400,000 ms, which is one day;
                // createLoadIntent supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, and no loader is created.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // A cancel is detected three ways: the CANCEL flag, a cancelled loader, or a
                    // cancelled expander left over from an earlier EXPAND on this instance.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getLoadedPlaylist get the new one.
                                loadedPlaylist = playlist;
                                localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFilename);
                                localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD, an earlier EXPAND or setLoadedPlaylist last
                // stored; when nothing is stored, the outer else reports ERROR_EXPANDING with no
                // ID.
                Playlist playlist = Radio264218_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four extras names a string-array resource; an absent extra reads
                    // as 0.
                    int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameForSaving = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this check, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameForSaving)
                            && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and folder; keeping it
                            // in the field lets a CANCEL or onDestroy stop it during expand.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expander
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order of steps: AudioService is told first, then the expanded
                            // playlist replaces the static one and PLAYLIST_EXPANDED goes out. A
                            // requested save comes last and sends its own success or error
                            // broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                localIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filenameForSaving);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.SAVE".equals(action)) {
                // The playlist saved is the static one, whichever was loaded or expanded last;
                // savePlaylist sets SAVING again once its arguments pass.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio264218_PlaylistManager.loadedPlaylist, playlistFilename);
            } else if ("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.CANCEL".equals(action)) {
                // handled via onStartCommand
            }
        }

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while a job is still running on the worker thread. Other actions fall straight
        // through to the normal queueing.
        if (intent == null || !("com.dalroren.radio.al.alam.Radio264218.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
        } else {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // super.onStartCommand below still queues this CANCEL intent, and onHandleIntent takes
            // no action for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

	}

}
