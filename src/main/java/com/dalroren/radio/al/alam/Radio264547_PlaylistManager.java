/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it as
 * STALE when it is older than a maximum age, and publishes it in the static sharedPlaylist. An
 * expand then builds a fuller playlist from four string-array resources, replaces sharedPlaylist
 * and can save the result, while a save writes sharedPlaylist to a file. Each step records its
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can query
 * progress through the static getStatus, isLoading, isExpanding and isSaving without binding to
 * the service. Cancel requests skip the queue in onStartCommand and flag the current loader or
 * expander.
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

public class Radio264547_PlaylistManager extends IntentService {

	/**
	 * Custom action strings
	 */
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264547.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Only the action prefix is public; the full action and extra keys below stay private to this
	 * class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Custom parameter strings
	 */
	private static final String PARAM_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the actions, without the Radio264547 segment, so
	 * senders and receivers must use these exact strings.
	 */
	private static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
	private static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";

	/**
	 * Other constants
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.dalroren.radio.al.alam.Radio264547.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1440 /* Mins */ * 60 /* Secs */ * 1000 /* Millisecs */); // 1 Day

	/**
	 * Inner members
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; each loadPlaylist and savePlaylist call replaces it, and
	 * a cancel on the main thread sets its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared within this service instance, so any load or
	 * expand that checks it afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Process-wide playlist: a successful load or expand replaces it, and save and expand requests
	 * read it.
	 */
	private static Playlist sharedPlaylist;
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio264547_PlaylistManager.class);
		loadIntent.putExtra(PARAM_FILENAME, filePath);
		loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Basic constructor.
	 */
	public Radio264547_PlaylistManager() {
		super("Radio264547_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles cancel requests as soon as they arrive, before they are queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread while onHandleIntent may still be busy, so a cancel takes effect
		// here instead of waiting in the queue; the intent is still passed to super and later
		// reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// savePlaylist reuses the loader field for the write, so cancelling it while SAVING would
		// stop the file from being written.
		if (status != PlaylistStatus.SAVING) { // Let the saver run until
												// completion
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;

		if (intent != null) {
			final String action = intent.getAction();

			// Load the playlist
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(PARAM_FILENAME);
				// Load requests without this extra fall back to one day.
				maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				// A null or empty path fails at once with ERROR_LOADING; the error broadcast
				// carries the path only when it is non-null.
				if (filePath != null && !"".equals(filePath)) {
					loadedPlaylist = loadPlaylist(filePath, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				// Was task cancelled in the meantime?
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}

				// If a playlist was loaded send a message to the activity
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so a receiver that calls
						// getSharedPlaylist gets this playlist.
						sharedPlaylist = loadedPlaylist;

						/*
						 * Only need to pass in the filePath and playlistId to
						 * ensure whoever receives the broadcast then loads the
						 * correct playlist
						 */
						loadedBroadcastIntent.putExtra(PARAM_FILENAME, filePath);
						loadedBroadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(loadedBroadcastIntent);
					}
					return;
				}

				// If not broadcast a message saying playlist could not be
				// loaded
				Intent playlistNotLoadedBroadcastIntent = new Intent();
				// The status extra tells the receiver why nothing was loaded, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedBroadcastIntent.putExtra(PARAM_STATUS, status.name());
				playlistNotLoadedBroadcastIntent.putExtra(PARAM_FILENAME, filePath);
				broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);

				return;
			}

			// Expand the playlist
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				int filesResId;
				String filePath;
				boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;

				/*
				 * Need to get the shared playlist as it tells us where to get
				 * the playlist from.
				 */
				Playlist playlistBeingExpanded = sharedPlaylist;
				// Expansion needs a loaded playlist for its id and folder; without one it falls
				// through to ERROR_EXPANDING and an error broadcast with neither path nor id.
				if (playlistBeingExpanded != null) {
					playlistId = playlistBeingExpanded.id;

					// A missing extra gives resource id 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException, so callers must supply all four array ids.
					filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

					filePath = intent.getStringExtra(PARAM_FILENAME);
					// An empty path turns saving off; a null path still reads the flag and, if it
					// is set, ends in ERROR_SAVING from savePlaylist.
					saveAfterExpanding = "".equals(filePath) ? false : intent.getBooleanExtra(
							PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBeingExpanded.id);
						return;
					} else if (playlistBeingExpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistBeingExpanded.id,
									playlistBeingExpanded.folder);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titleNames = resources.getStringArray(titlesResId);
								String[] descriptionNames = resources.getStringArray(descriptionsResId);
								String[] playlistTypeNames = resources.getStringArray(trackTypesResId);

								// The expander is already in the volatile field, so a cancel
								// arriving during expand can reach it, and that cancel is detected
								// just below.
								expandedPlaylist = expander.expand(fileNames, titleNames, descriptionNames,
										playlistTypeNames).build();
							}
						}
					}

					// Was task cancelled in the meantime?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before sharedPlaylist is replaced by
						// the result.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Send a message to the activity to indicate
						// playlist is expanded
						if (expandedPlaylist != null) {
							String expandedPlaylistId = expandedPlaylist.id;

							final Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make this the new playlist
							sharedPlaylist = expandedPlaylist;

							expandedBroadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylistId);
							broadcastManager.sendBroadcast(expandedBroadcastIntent);
						}

						// Optionally save the expanded playlist
						if (saveAfterExpanding) {
							// Saving runs within the same request, so status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING, and a SAVED broadcast
							// follows the EXPANDED one.
							savePlaylist(expandedPlaylist, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

					return;
				}

				// If not broadcast a message saying playlist could not
				// be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			// Save the playlist
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This assumes that any playlist modifications have actually
				// modified the playlist directly (not a copy of it)
				String filePath = intent.getStringExtra(PARAM_FILENAME);
				// Whatever sharedPlaylist holds when this request runs is what gets written; a
				// null playlist or path gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, filePath);

				return;
			}

			// Cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel intent still arrives here after onStartCommand passes it on; its work
				// was already done there.
				return;
			}

		}
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh enough, after passing
	 * it to AudioService.onPlaylistLoaded; otherwise returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Published in the volatile field before loading starts, so a cancel from the main thread
		// can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before load, so the time spent loading is not counted as file age.
				long startTime = System.currentTimeMillis();
				loader.load(this, filePath);
				// Was task cancelled in the meantime?
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				long lastModifiedTime = loader.timestamp;
				long millisecondsSinceModified = startTime - lastModifiedTime;
				// A negative age, from a modification time later than the start time, also counts
				// as stale, and a max age of 0 or below skips the check; for example, max age
				// 86,400,000 and an age of 90,000,000 gives STALE.
				if (maxAgeMillisecs > 0 && (millisecondsSinceModified < 0 || millisecondsSinceModified > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Writes the playlist through a new loader built around it, then broadcasts SAVED with the
	 * path; bad input or an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, which onDestroy leaves running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {

			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);

				// Send a message to the activity to indicate
				// playlist is saved
				final Intent savedBroadcastIntent = new Intent();
				savedBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcastIntent.putExtra(PARAM_FILENAME, filePath);
				broadcastManager.sendBroadcast(savedBroadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns; each status change costs a disk write on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// Also store the state in a shared preference for easy access
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Sends the current status, so receivers can tell a cancellation from a failure; each caller
	 * sets the status first.
	 */
	private void broadcastError(String filePath, String playlistId) {
		// Broadcast a message saying the playlist operation failed
		// or was cancelled
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filePath != null) {
			errorBroadcastIntent.putExtra(PARAM_FILENAME, filePath);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * Reads what setStatus stored, or returns UNKNOWN when nothing has been stored yet; valueOf
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant, so only
	 * setStatus should write this key.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Radio264547_PlaylistManager.getStatus(cw);

		return status == PlaylistStatus.LOADING
				|| // Since expanding takes place after loading, we class this too
						// as still loading
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio264547_PlaylistManager.getStatus(cw);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = Radio264547_PlaylistManager.getStatus(cw);

		return status == PlaylistStatus.SAVING
				|| // Although it looks like expanding takes place before
						// saving, this occurs asynchronously so we also
						// check this
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other components replace the playlist that later save and expand requests will use.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

}
