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
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Results go out as local broadcasts, and the latest status is stored in shared preferences so
 * other components can read it through getStatus.
 */
public class Radio264128_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264128.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";

	// Action: load a new playlist into the app
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Action: expand the current playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	// Action: save the current playlist
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	// Action: cancel the current operation
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	// Broadcast: fired when a playlist has been successfully loaded
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	// Broadcast: fired when a playlist could not be loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast: fired when a playlist has been successfully expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	// Broadcast: fired when a playlist has been successfully saved
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	// Broadcast: fired whenever an error occurs, like when trying to save or
	// expand an unloaded playlist
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Extra: name/path of the file containing the playlist to load
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	// Extra: the maximum age (in milliseconds) that a playlist can be from the
	// current time in order to be considered fresh
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	// Extra: the resource ID of the string array that holds the list of audio
	// filenames
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	// Extra: the resource ID of the string array that holds the list of audio
	// titles for each item
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	// Extra: the resource ID of the string array that holds the list of
	// optional descriptions for each item
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	// Extra: the resource ID of the string array that holds the list of track
	// types for each item
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	// Extra: whether or not to immediately save a playlist after expanding it;
	// if set, EXTRA_FILENAME must contain the playlist filename
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// Extra: the current status of the playlist manager
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";

	// Extra: holds the ID of the affected playlist
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Static, so the current playlist outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * and expander while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264128_PlaylistManager() {
		super("Radio264128_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the written file is not cut short; reads are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null
				|| !ACTION_CANCEL.equals(intent.getAction()))
			return super.onStartCommand(intent, flags, startId);

		// The flag is set first so the load and expand branches see the cancel even when it
		// arrives before their loader or expander exists.
		cancelled = true;
		if (loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			expander.cancel();

		stopSelf();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours (86,400,000 ms) when the extra is absent. createLoadIntent
			// passes 0, which turns the freshness check off.
			long maxAge = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked before the null-playlist case so a cancelled read is reported as
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist set, such as NOT_FOUND or STALE.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			setCurrentPlaylist(playlist);

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent
						.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured before expansion so later error broadcasts can still name the playlist.
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int audioTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] audioTypes = resources
								.getStringArray(audioTypesResId);

						// Copied so the expanded playlist keeps the original's author,
						// description, category and image.
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.image = playlist.image;

						expandedPlaylist = expander.expand(files, titles,
								descriptions, audioTypes).build();
					}
				}
			}

			// Checked after expansion because a cancel from onStartCommand or onDestroy can land
			// while expand or build runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist get the
					// expanded playlist.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager
							.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers hear EXPANDED before SAVED or an
				// error.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Ends in SAVED or ERROR_SAVING, each with its broadcast. A null or empty filename, or a null
	 * playlist, goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see the write; it skips cancelling while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns null on cancel, reported failure, staleness, a missing file or an I/O error. All but
	 * a cancel set a status (ERROR_LOADING, STALE, NOT_FOUND); success sets FRESH.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		Playlist playlist = null;
		// Local, shadowing the field; it reaches the field only through setStatus below.
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		long now = 0;
		try {
			// Taken before the read, so a slow read does not add to the playlist's age.
			now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled())
				return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: now 10,000 and timestamp 4,000 give an age of 6,000 ms, which is STALE when
			// maxAgeMillis is 5,000. A negative age, from a timestamp in the future, is also
			// stale.
			long age = now - loader.timestamp;

			// if caller set a non-zero max age, then we won't
			// return stale data
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(status);

		return playlist;
	}

	/**
	 * Every error broadcast carries the current status name. Filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the stored status matches the field when this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264128.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264128.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusName);
		}
		return returnStatus;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Max age 0 disables the staleness check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent managerIntent = new Intent(
				Radio264128_PlaylistManager.ACTION_LOAD, null, ctx,
				Radio264128_PlaylistManager.class);
			managerIntent.putExtra(
					Radio264128_PlaylistManager.EXTRA_FILENAME, filename);
			managerIntent.putExtra(
					Radio264128_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					0L);
			return managerIntent;
	}

	public static String getActionPrefix() {
		return Radio264128_PlaylistManager.ACTION_PREFIX;
	}
}
