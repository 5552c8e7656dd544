/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps the status in a field and also commits it to shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it through any context. Results go
 * out as local broadcasts. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and expand and save read it. Cancel requests skip the queue in onStartCommand and
 * flag the running loader or expander.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio264543_PlaylistManager extends IntentService {
	/**
	 * Shared by every request and caller in the process; expand fails with ERROR_EXPANDING and
	 * save with ERROR_SAVING while it is still null.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, and every broadcast goes through it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio264543_PlaylistManager() {
		super("Radio264543_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; passing it to startService queues the load
	 * behind any request already running.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio264543_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only if the read was not cancelled or failed and the file is young
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING, or still
	 * LOADING after a cancelled read.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus statusAfterLoad;
			try {
				// The clock is read before the read starts. With maxAgeMillis 86400000, a file
				// stamped two hours earlier gives fileAge 7200000 and is FRESH, and one stamped 25
				// hours earlier gives 90000000 and is STALE. A timestamp later than now gives a
				// negative age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						statusAfterLoad = PlaylistStatus.FRESH;
						setStatus(statusAfterLoad);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				statusAfterLoad = PlaylistStatus.NOT_FOUND;
				setStatus(statusAfterLoad);
			} catch (IOException ex) {
				ex.printStackTrace();
				statusAfterLoad = PlaylistStatus.ERROR_LOADING;
				setStatus(statusAfterLoad);
			}
		}
		return result;
	}

	/**
	 * Returns the status that setStatus last committed, stored under the same key as
	 * PREF_STATUS_FIELD, or UNKNOWN if nothing is stored yet. It is static and reads preferences,
	 * so it works without a reference to the running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	static final String PACKAGE_NAME = "com.dalroren.radio.al.alam.Radio264543";
	private static final String ACTION_LOAD = PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";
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
	 * One preferences file shared by setStatus and readStatus.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREF_STATUS_FIELD = "STATUS";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before writing anything. Otherwise it
	 * writes through a PlaylistLoader that wraps the playlist. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; an IOException falls through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field, so a cancel request or onDestroy can reach the save in
		// progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that the playlist has been saved
				Intent aIntent = new Intent();
				aIntent.setAction(Radio264543_PlaylistManager.PACKAGE_NAME
						+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
				aIntent.addCategory(Intent.CATEGORY_DEFAULT);
				aIntent.putExtra(
						Radio264543_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(aIntent);
				// Returning here means the error lines below run only after a rejected loader or
				// an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns,
	 * before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_FIELD, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every ERROR broadcast carries the current status name, which lets receivers tell from
	 * EXTRA_STATUS which step failed or was cancelled; the filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Return true if file loading or playlist expanding is still in progress
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	// Return true if playlist expanding is still in progress
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.EXPANDING);
	}

	// Return true if file saving or playlist expanding is still in progress
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any running load, unless the file is still being saved
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports true even for
			// a request that is about to fail.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default max age: one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = load(filename, maxAge);
			// A cancel during the read makes load return null with the status still LOADING. This
			// check replaces that with CANCELLED_LOADING and sends an ERROR broadcast instead of
			// PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				// Broadcast that the playlist has been loaded
				if (result != null) {
					Intent aIntent = new Intent();
					aIntent.setAction(PACKAGE_NAME
							+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
					aIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on success, so a failed or cancelled load keeps
					// the previous playlist.
					currentPlaylist = result;
					aIntent.putExtra(EXTRA_FILENAME, filename);
					aIntent.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(aIntent);
				}
			} else {
				// Broadcast that the playlist could not be loaded
				Intent aIntent = new Intent();
				aIntent.setAction(PACKAGE_NAME
						+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				aIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that load left, such as STALE, NOT_FOUND or ERROR_LOADING, so
				// receivers can tell why nothing was loaded.
				aIntent.putExtra(EXTRA_STATUS, status.name());
				aIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(aIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already set by a load or by setCurrentPlaylist;
			// without one the request fails at once.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured first so that error broadcasts can name the playlist even when no
			// result is built.
			final String playlistId = playlist.id;
			// Each resource id defaults to 0 when the extra is missing and is later looked up with
			// getStringArray, so it must name a string-array resource.
			final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			final int DESCRIPTIONS_RES_ID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not an empty string. A missing filename
			// still passes this test, and save then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist result = null;
			// A cancel received before expansion starts ends the request here, before any expander
			// is created.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(FILES_RES_ID);
						String[] titles = res
								.getStringArray(TITLES_RES_ID);
						String[] descriptions = res
								.getStringArray(DESCRIPTIONS_RES_ID);
						String[] trackTypes = res
								.getStringArray(TYPES_RES_ID);
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expansion is reported as CANCELLED_EXPANDING even if a result was
			// built, and currentPlaylist stays unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. currentPlaylist
				// switches to result only below.
				AudioService.onPlaylistExpanded(result);
				// Broadcast that the playlist has been expanded
				if (result != null) {
					Intent aIntent = new Intent();
					aIntent.setAction(PACKAGE_NAME
							+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					aIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					aIntent.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(aIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					save(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// currentPlaylist is read now, so the save writes whatever the latest successful load
			// or expand left.
			setStatus(PlaylistStatus.SAVING);
			save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * can flag the loader or expander that onHandleIntent is running on the worker thread. The
	 * CANCEL intent is still passed to super, and onHandleIntent later does nothing with it.
	 * stopSelf asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
