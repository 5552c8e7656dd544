package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service to load and save playlists and to expand playlists from resources.
 * 
 */
public class Radio264228_PlaylistManager extends IntentService {
	/**
	 * The action sent to the service which starts the loading of a playlist.
	 */
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.LOAD";

	/**
	 * The action sent to the service which starts the expansion of a playlist.
	 */
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.EXPAND";

	/**
	 * The action sent to the service which starts the saving of a playlist.
	 */
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.SAVE";

	/**
	 * The action sent to the service which cancels a load or expand, or any subsequent saves after
	 * an expansion.
	 */
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.CANCEL";

	/**
	 * The extra which tells the service how old the playlist can be before it is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The validity duration in milliseconds.
	 */
	private static final long MAX_VALIDITY_DURATION_MILLISECS = 24 /* hours */* 60 /* minutes in an hour */
		* 60 /* seconds in a minute */* 1000 /* milliseconds in a second */;

	/**
	 * The extra which contains the ID of a playlist which is used when sending a broadcast.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The extra which contains the intent's playlist filename.
	 */
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";

	/**
	 * The extra which contains the intent's files resource ID. Only used with EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The extra which contains the intent's titles resource ID. Only used with EXPAND.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The extra which contains the intent's descriptions resource ID. Only used with EXPAND.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The extra which contains the intent's track types resource ID. Only used with EXPAND.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The extra which indicates whether the extra playlist should be saved after being expanded.
	 * Only used with EXPAND.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The extra which indicates the status of the playlist manager. Maps to the PlaylistStatus
	 * enum.
	 */
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast when a playlist is loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist is not loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a playlist is expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a playlist is saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast when an error happens.
	 */
	private static final String ACTION_ERROR = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.ERROR";

	/**
	 * The name of the shared preferences in which the status is stored.
	 */
	private static final String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio264228.PlaylistManager";

	/**
	 * The last loaded (or expanded) playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This class manages the local broadcast intents for this service.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Used to load the playlist if ACTION_LOAD is called.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Used to expand the playlist if ACTION_EXPAND is called.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set to true if ACTION_CANCEL is called.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status. One of the PlaylistStatus entries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Instantiates a new playlist manager for use in loading, saving, and expanding a playlist.
	 */
	public Radio264228_PlaylistManager() {
		// The name is given to the IntentService worker thread, and that thread handles queued
		// intents one at a time.
		super("Radio264228_PlaylistManager");
	}

	/**
	 * Creates an Intent which indicates that a playlist's file should be loaded.
	 * 
	 * @param context
	 *            the context in which the intent is started from
	 * @param filename
	 *            the filename of the playlist to load
	 * @return an Intent which indicates that a playlist's file should be loaded
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264228_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so playlists loaded
		// through this intent are never rejected as stale. The 24-hour default applies only to
		// LOAD intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the playlist with the given filename. The passed-in maximum age is used to determine
	 * if the playlist is stale. If it is stale, then it is not loaded. Returns null if the playlist
	 * is stale, if an error occurred, or if the loader was cancelled or failed.
	 * 
	 * @param filename
	 *            the name of the playlist to load
	 * @param maxAge
	 *            the maximum age, in milliseconds, the playlist can have while still being
	 *            considered valid; zero or less disables the check
	 * @return the loaded Playlist object or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stays null unless the load finished without cancellation or failure and passed the age
		// check.
		Playlist playlist = null;

		// Reset the loader
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Load the playlist meta-data
				final long now = System.currentTimeMillis();
				// The current time is read before loading, so time spent inside load() does not
				// count toward the playlist's age.
				this.loader.load(this, filename);

				// Cancelled while loading?
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// No, check whether the playlist is too old
					final long age = now - this.loader.timestamp;
					// A maxAge of zero or less accepts any age. Otherwise the age must lie in
					// 0..maxAge inclusive, so a timestamp in the future counts as stale. Example:
					// with maxAge 86,400,000 (24 h), a file stamped 25 hours ago has age
					// 90,000,000 and becomes STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and before currentPlaylist is set.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist is expired
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.loader.isCancelled()) {
					// The loader failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be told apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status from the shared preferences and returns it. If it does not exist, then
	 * UNKNOWN is returned.
	 * 
	 * @param wrapper
	 *            the context in which the intent is started from
	 * @return the status, or UNKNOWN if it has not yet been set
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		// The status comes from preferences rather than a service field, so any component can read
		// it. A value written by an earlier run stays until it is overwritten.
		if (preferences != null && preferences.contains("STATUS")) {
			final String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Returns the <b>"com.dalroren.radio.al.alam.Radio264228.PlaylistManager."</b> action-prefix
	 * used by all intent actions.
	 * 
	 * @return the <b>"com.dalroren.radio.al.alam.Radio264228.PlaylistManager."</b> action-prefix
	 *         used by all intent actions
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_* constant. The EXTRA_* keys use a different prefix
		// and do not start with this string.
		return "com.dalroren.radio.al.alam.Radio264228.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so it outlives service instances. EXPAND and SAVE both act on this value rather
		// than on anything in their intent.
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param playlistFilename
	 *            the location to save the playlist file
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			// Save the playlist and update the status accordingly
			setStatus(PlaylistStatus.SAVING);

			// Reset the loader
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			} else {
				try {
					// Save the playlist file
					this.loader.save(this, playlistFilename);

					// Update the status and broadcast the action
					setStatus(PlaylistStatus.SAVED);
					// The SAVED broadcast carries the filename only, not the playlist ID.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);

					// No exception means that the playlist was saved
					return;
				} catch (IOException e) {
					// An I/O error occurred
					e.printStackTrace();
				}
			}
		}

		// Save state to error and broadcast
		setStatus(PlaylistStatus.ERROR_SAVING);
		// playlistFilename may be null here, in which case the error broadcast has no filename
		// extra.
		broadcastError(playlistFilename, null);
	}

	/**
	 * Sets the current status and stores it in the shared preferences.
	 * 
	 * @param newStatus
	 *            the current status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field serves broadcastError and onDestroy. The preferences copy serves readStatus
		// callers outside the service.
		this.status = newStatus;

		// Store the value in preferences
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				// This runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the error state.
	 * 
	 * @param filename
	 *            the filename of the playlist which cause the error
	 * @param playlistId
	 *            the ID of the playlist which cause the error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can turn this name back into a PlaylistStatus with valueOf.
		broadcastIntent.putExtra(Radio264228_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio264228_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio264228_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the last loaded or expanded playlist.
	 * 
	 * @return the last loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the status is EXPANDING.
	 * 
	 * @param wrapper
	 *            the context in which the intent is started from
	 * @return true if the current status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is LOADING or EXPANDING.
	 * 
	 * @param wrapper
	 *            the context in which the intent is started from
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is SAVING or EXPANDING.
	 * 
	 * @param wrapper
	 *            the context in which the intent is started from
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this field. onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader if a save is not occurring
		if (this.status != PlaylistStatus.SAVING && this.loader != null
			&& (this.loader.isPending() || this.loader.isRunning())) {
			// A save in progress is left to finish. Only a pending or running load is marked
			// cancelled.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander if necessary
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load the playlist file if needed
			if (ACTION_LOAD.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.LOADING);

				// Get the config values
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_VALIDITY_DURATION_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// Broadcast the error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Order was cancelled?
					if (this.cancelled || this.loader != null && this.loader.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
						// Cancel the loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation wins even when a playlist was loaded. In that case no
						// LOADED broadcast is sent and currentPlaylist keeps its old value. The
						// cancelled flag is never cleared, so later LOAD and EXPAND intents on
						// this instance take this path as well.
						broadcastError(filename, null);
						return;
					}

					// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						// Could not load the playlist
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// Save the current playlist and broadcast that it was loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			// Expand the playlist if needed
			else if (ACTION_EXPAND.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.EXPANDING);

				// Get the config values
				Playlist playlist = null;
				// EXPAND needs an earlier successful LOAD or setCurrentPlaylist, because the
				// intent carries no playlist.
				final Playlist extra = currentPlaylist;
				if (extra == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = extra.id;
				// All four array IDs are required. A missing extra yields 0, which getStringArray
				// rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist if necessary and then save it
				if (this.cancelled) {
					// Cancel the expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, extra.id);
					return;
				} else if (extra != null) {
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(extra.id,
							extra.folder);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Expand the playlist
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expanding because a CANCEL handled on the main thread can cancel
				// the expander mid-run.
				if (this.expander != null && this.expander.isCancelled()) {
					// Expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Save the state and broadcast the expanded playlist
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE and later EXPAND intents use the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist?
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status moves on to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					// Broadcast the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save the playlist if needed
			else if (ACTION_SAVE.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.SAVING);

				// Get the config values
				final Playlist extra = currentPlaylist;
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(extra, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Is this an intent to cancel a load or expand request?
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flag
			this.cancelled = true;

			// Cancel the loader
			if (this.loader != null) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, which is why these fields are volatile. Cancelling here takes effect at
				// once instead of waiting behind the intent in progress.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel the expander
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Stop the service
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
