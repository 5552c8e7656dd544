/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in a private SharedPreferences file, so static helpers such as
 * readStatus and isExpanding can check progress from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static loadedPlaylist, which later EXPAND and SAVE intents read, so a
 * LOAD or a setLoadedPlaylist call has to come first. A CANCEL intent is acted on in
 * onStartCommand on the main thread, and the worker checks the flags it sets after loading or
 * expanding.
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

public class Radio264812_PlaylistManager extends IntentService {
	/**
	 * Status is persisted under the STATUS key as the enum constant's name, and readStatus turns
	 * it back with valueOf.
	 */
	private static final String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand
	 * so it takes effect without waiting in the queue.
	 */
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Kept in step with the preference by setStatus; broadcastError copies its name into error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264812_PlaylistManager() {
		super("Radio264812_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; passing 0 instead of leaving the extra out
	 * avoids the one-day default in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				Radio264812_PlaylistManager.ACTION_LOAD, null, context,
				Radio264812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the freshness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the indicated playlist from file if it is present and up-to-date.
	 * If the playlist file was not found or is out of date, returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null; every failure path returns it.
		final Playlist playlist = null;

		// Held in the field so onStartCommand or onDestroy can mark it cancelled while load runs.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null)
			return playlist;

		try {
			// Taken before load, so age is measured from when the load started.
			final long now = System.currentTimeMillis();
			loadTask.load(this, filename);

			// A cancelled or failed load returns null. A cancel leaves the status unchanged; a
			// failure sets ERROR_LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Check the saved time to see whether the file is fresh enough.
			final long age = now - loadTask.timestamp;
			// With maxAge 86400000 and a file saved 90000000 ms before now, age exceeds maxAge and
			// the result is STALE; a timestamp in the future (negative age) is STALE too, and
			// maxAge 0 or less skips the check.
			if (maxAgeMillisecs > 0
					&& (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// If we made it this far, the file must have been present, not too
			// old and properly loaded.
			final Playlist result = loadTask.getPlaylist(this);
			// Status is FRESH and AudioService is notified before onHandleIntent sends the loaded
			// broadcast.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			// This catch has to precede the IOException one, its superclass, or the code would not
			// compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// If we made it this far, we were not able to read the playlist.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						PREFERENCE_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ strings, so a receiver can match them by prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264812.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param value
	 *            the playlist to set as loaded.
	 */
	static void setLoadedPlaylist(Playlist value) {
		Radio264812_PlaylistManager.loadedPlaylist = value;
	}

	/**
	 * Saves the indicated playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loadTask field; onDestroy leaves this loader alone while status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME,
					filename);
			// Receivers learn which file was written through the FILENAME extra.
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Changes the current status of the playlist manager.
	 * 
	 * @param value
	 *            the new status to set
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first; commit writes synchronously, so a readStatus call made after
		// this returns sees the new value.
		status = value;
		final SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFERENCE_STATUS,
						value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message if the indicated operation has encountered an
	 * error.
	 * 
	 * @param filename
	 *            name of the file we were trying to save/load.
	 * @param playlistId
	 *            -- unique identifier of the playlist we were trying to
	 *            expand/save.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is taken from the current status, so callers set the failure status
		// before calling this; null arguments leave their extras out.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status, so any context can ask without a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so nothing can be broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress; the
		// expander is stopped through its own cancel method.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning()
				|| expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Without the MAX_AGE extra the limit is one day; newLoadIntent passes 0 to turn the
			// check off.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);

			final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			// With a null filename the error broadcast carries no FILENAME extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename,
					maxAgeMilliseconds);
			// Checked after loadPlaylist returns, so CANCELLED_LOADING replaces whatever status it
			// set; an expander cancelled earlier in the same service instance also takes this
			// path.
			if (cancelled || ((loadTask != null && loadTask.isCancelled())
					|| (expandTask != null && expandTask.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Since a cancelled load leaves above, the STATUS extra here is STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS,
						status.name());
				broadcast.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers calling getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME,
						filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist left by an earlier LOAD, SAVE-less expand or
			// setLoadedPlaylist call.
			final Playlist originalPlaylist = loadedPlaylist;

			// Make sure we have a playlist to expand.
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = originalPlaylist.id;

			Playlist result = null;
			// A missing extra gives ID 0, which getStringArray rejects with
			// Resources.NotFoundException, so all four IDs must be supplied.
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!("".equals(filename))
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// Create the playlist to expand with the information from
					// the original playlist.
					expandTask = new Playlist.PlaylistExpander(
							originalPlaylist.id, originalPlaylist.folder);
					if (expandTask != null) {
						final String[] fileUrls = resources
								.getStringArray(filesResId);
						final String[] titles = resources
								.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expandTask.description = (originalPlaylist.description);
						expandTask.image = (originalPlaylist.image);
						expandTask.author = originalPlaylist.author;
						result = expandTask.expand(fileUrls,
								titles, descriptions, trackTypes).build();
					}
				}
			}

			// can't continue if the expand was cancelled.
			if ((expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and loadedPlaylist is replaced only
				// afterwards.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = result;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// A null result, for example when getResources returned null, is reported as
				// ERROR_EXPANDING with the original id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			// Runs after the expanded broadcast; savePlaylist moves the status to SAVING then
			// SAVED or ERROR_SAVING, so EXPANDED does not stay persisted.
			if (saveAfterExpanding) {
				savePlaylist(result, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist holds now; savePlaylist sets SAVING again.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancel mechanism is handled by onStartCommand
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancel flags are set while an
		// earlier job is still running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the tasks again if they are still
				// running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
