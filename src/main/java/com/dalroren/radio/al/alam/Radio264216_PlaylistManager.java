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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. Each
 * step's status is persisted to shared preferences so the static queries below can read it from
 * any context, and results go out as local broadcasts.
 */
public class Radio264216_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264216";

	private static final String PREFS_NAME = ACTION_PREFIX + ".PlaylistManager";
	
	/**
	 * Actions
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

	/**
	 * Extras
	 */
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions are this prefix plus "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and so
	 * on, so receivers must register with the same prefix.
	 */
	public static String getActionPrefix () { return ACTION_PREFIX + ".PlaylistManager."; }

	/**
	 * Static, so it survives between service instances; it holds the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private volatile Playlist.PlaylistLoader playlistLoader;	 
	private LocalBroadcastManager broadcastManager;	 

	/**
	 * Creates an intent to load a playlist from the given file. 
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context,
										  String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio264216_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// maxLoadAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist () { return currentPlaylist; }
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was stored. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		// Get preferences:
		prefs = context.
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// If we have the preferences we can read the last known status:
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Radio264216_PlaylistManager() {
		super("Radio264216_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
		// Setting the loader state to CANCELLED makes the loader stop unless
		// we are saving; a running expander is asked to cancel as well.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isRunning() ||
			 playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) &&
			(playlistExpander.isRunning() || 
			 playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Uses commit rather than apply, so the status is on disk before this returns and getStatus
	 * sees it at once.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor prefEditor = null;
		// Get preferences:
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// If we have the preferences we can save the current status:
		if (prefs != null) {
			prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
		return;
	}
	
	@Override
	/** Loads, expands or saves a playlist as requested by the intent's action. */
    protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 h) applies only when the extra is absent.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										86400000L);
				// A null or empty filename reports ERROR_LOADING without touching the loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A result is broadcast only if nothing was cancelled and the loader does not
					// report cancelled; otherwise the load is reported as CANCELLED_LOADING.
					if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(getActionPrefix() + 
															   "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getCurrentPlaylist
								// already see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
															  playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(getActionPrefix() + 
															  "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// expand?
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so expansion works on one object even if another
				// load replaces it.
				Playlist current = currentPlaylist;
				if (current != null) {
					String id =	current.id;
					// Missing resource-ID extras default to 0, which is not a valid resource ID.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// save the playlist once we've finished expanding? 
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
						playlist = expand(getResources(),
										  current.id,
										  filesResId,
										  titlesResId,
										  descResId,
										  trackTypesResId,
										  current.folder);
					// See if the expander succeeded:
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						// Notify UI that the playlist has expanded:
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(getActionPrefix() + 
															 "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// save?
						if (save) 
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// save?
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// cancel?
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives. A CANCEL queued for onHandleIntent
	 * would wait behind the running load or expand, so the flags are set here instead. The intent
	 * is still passed on and becomes a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a previously saved playlist from a file if it is still
	 * valid. On error status is set to one of:
	 *	PlaylistStatus.ERROR_LOADING, PlaylistStatus.NOT_FOUND or
	 *	PlaylistStatus.STALE 
	 * 
	 * @param filename Name of file to load the playlist from.
	 * @param maxLoadAge Maximum age of the playlist when loaded.
	 */
	private Playlist loadPlaylist(String filename,
							   long maxLoadAge) {
		Playlist data = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Timestamp:
				Long now = Long.valueOf(System.currentTimeMillis());
				playlistLoader.load(this, filename);
				// If the loader is cancelled, null is returned and the status stays LOADING; a
				// failed loader sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					Long age =
						Long.valueOf(now.longValue() - playlistLoader.timestamp);
					// Only use playlists younger than the maximum age:
					if (maxLoadAge > 0 && (age < 0 || age > maxLoadAge))
						setStatus(PlaylistStatus.STALE);
					else {
						// Load the playlist:
						data = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(data);
					}
				}
				else if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return data;
	}

	/** Asks the playlistExpander to build a playlist from the given string
	 * array resources. Returns null if no resources are available.
	 * @param res the resources holding the string arrays.
	 * @param id the ID of the playlist being expanded.
	 */
    private Playlist expand(Resources res,
					  String id,
					  int filesResId,
					  int titlesResId,
					  int descResId,
					  int trackTypesResId,
					  String folder) {
		Playlist list = null;
		if (res != null) {
			// Kept in a field so a cancel request can reach the running expander.
			playlistExpander =
				new Playlist.PlaylistExpander(id, folder);
			if (playlistExpander != null) { 
				String []files = res.getStringArray(filesResId);
				String []titles = res.getStringArray(titlesResId);
				String []descriptions = res.getStringArray(descResId);
				String []kinds = res.getStringArray(trackTypesResId);
				list = playlistExpander.expand(files,
											   titles,
											   descriptions,
											   kinds).build();
			}
		}
		return list;
	}

	/**
	 * Saves a playlist to a file on the device and broadcasts the
	 * result. On error status is set to PlaylistStatus.ERROR_SAVING.
	 * @param playlist the playlist to save.
	 * @param filename the name of the file to save the playlist. 
	 */
	private void savePlaylist (Playlist playlist,
							   String filename) {
		// Nothing is written for a null playlist or a null or empty filename; an ERROR_SAVING
		// broadcast is sent instead.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel targets this save. onDestroy leaves it
		// alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(getActionPrefix() +
											  "broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// Returning here skips the error report below, which runs only after an
				// IOException.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Broadcasts an error event having status == status.
	 * 
	 * @param filename file to provide more info about the error or null
	 * @param playlistId ID of the playlist or null
	 */
	private void broadcastError(String filename,
								String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR"); 
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
		return;
	}
}
