/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist is the shared
 * hand-off: a successful LOAD stores it, EXPAND reads it and replaces it with the expanded
 * playlist, and SAVE writes whatever it holds, so EXPAND and SAVE succeed only after a LOAD or
 * setCurrentPlaylist. Every status change is written both to the status field and to private
 * SharedPreferences, which lets the static is* helpers query progress from any component. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags the active loader or
 * expander while the worker is still busy.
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
 * <p>
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread.
 * </p>
 */
public class Radio264116_PlaylistManager extends IntentService {
	// The current playlist
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the loader or expander of the task in progress so onStartCommand and onDestroy, running
	 * on the main thread, can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which the Service lifecycle runs before any intent is delivered, so
	 * the worker-thread methods use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * <p>
	 * Sets the current playlist.
	 * </p>
	 * 
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * <p>
	 * Returns the playlist, null if no playlist exists.
	 * </p>
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, whatever its age. If the service is already performing a
	 * task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.LOAD",
				null, context, Radio264116_PlaylistManager.class);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 turns off the age check in loadPlaylist; a LOAD intent without this
		// extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading too, so an expansion in progress reads as part of getting
		// the playlist ready.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads the playlist from the given file.
	 * 
	 * @param name
	 *            the file to load the playlist from
	 * @param maxAgeInMillisecs
	 *            the maximum age of the saved playlist, 0 for any age
	 * @return the loaded playlist, null if it could not be loaded
	 */
	private Playlist loadPlaylist(String name, long maxAgeInMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before the load, so the time spent reading the file does not add
			// to the playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, name);
			// A cancel leaves status LOADING here; onHandleIntent reports the outcome.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Age is measured against the timestamp the loader read; with a maximum of 86400000
			// and a save made 90000000 ms before now, age exceeds the limit and the result is
			// STALE. A negative age, meaning a timestamp after now, is also stale, and a maximum
			// of 0 or below skips the check.
			long age = now - loader.timestamp;
			if ((maxAgeInMillisecs > 0)
					&& ((age < 0) || (age > maxAgeInMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent stores it as
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// We want to eat this exception
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Reached only after a caught exception, with NOT_FOUND or ERROR_LOADING already set.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
		// below without creating a loader.
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The field now points at the saving loader; onDestroy leaves it running while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast we have successfully saved the playlist
				Intent intent = new Intent();
				intent.setAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
						filename);

				// Broadcast the intent
				broadcastManager.sendBroadcast(intent);

				// Returning here keeps the success path away from the shared ERROR_SAVING report
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for rejected input and for an IOException from save; both report
		// ERROR_SAVING with the filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264116.PlaylistManager",
				Context.MODE_PRIVATE);
		// Before the first setStatus call the key is absent, so UNKNOWN is returned.
		if ((preferences == null)
				|| !preferences.contains("STATUS")) {
			// Nothing retrieved, start afresh
			return playlistStatus;
		}

		String name = PlaylistStatus.UNKNOWN.name();
		name = preferences.getString("STATUS", name);
		// The stored string is a PlaylistStatus name written by setStatus, and valueOf needs it to
		// match a constant exactly.
		playlistStatus = PlaylistStatus.valueOf(name);

		return playlistStatus;
	}

	/**
	 * @return the prefix of the actions and broadcasts of this service
	 */
	public static String getActionPrefix() {
		// Every action and broadcast string in this class starts with this prefix; the extra keys
		// use a different one and do not.
		return "com.dalroren.radio.al.alam.Radio264116.PlaylistManager.";
	}

	/**
	 * Creates a new Radio264116_PlaylistManager.
	 * 
	 * @see IntentService
	 */
	public Radio264116_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Radio264116_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a running or pending load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Stop the expander if it is still running
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.LOAD"
				.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 86400000 ms, one day.
			final long maxAgeInMillisecs = intent.getLongExtra(
					"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// A missing or empty filename ends the request with ERROR_LOADING and an error
			// broadcast, leaving currentPlaylist unchanged.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// Cancellation takes precedence over the result: a cancel flag on the service, the
			// loader or the expander yields CANCELLED_LOADING and an ERROR broadcast even if
			// loadPlaylist returned a playlist.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Broadcast we have successfully retrieved the playlist
				if (playlist != null) {
					Intent result = new Intent();
					result.setAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers
					// calling getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;

					result.putExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
							filename);
					result.putExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					// Broadcast the intent
					broadcastManager.sendBroadcast(result);
				}
			} else {
				// Broadcast we have failed in retrieving the playlist
				Intent result = new Intent();
				result.setAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS carries what loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
				result.putExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS",
						status.name());
				result.putExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
						filename);
				
				// Broadcast the intent
				broadcastManager.sendBroadcast(result);
			}
		} else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Set the playlist
			final Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			String filename = null;
			Playlist expandedPlaylist = null;

			// Expansion needs a current playlist; without one the request ends with
			// ERROR_EXPANDING and an ERROR broadcast that carries only STATUS.
			if (playlist != null) {
				playlistId = playlist.id;

				// Get the playlist resources
				final int files = intent.getIntExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles = intent.getIntExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions = intent
						.getIntExtra(
								"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypes = intent.getIntExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent
						.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

				// An empty filename turns off saving; a null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING after the expansion succeeds.
				final boolean saveAfterExpanding = !""
						.equals(filename)
						&& intent.getBooleanExtra(
								"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// A CANCEL already received by this instance stops the request before any resource
				// arrays are read.
				if (!cancelled) {
					Resources resources = getResources();
					if ((playlist != null) && (resources != null)) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.folder);
						if (expander != null) {
							String[] playlistFiles = resources
									.getStringArray(files);
							String[] titlesStr = resources
									.getStringArray(titles);
							String[] descriptionStr = resources
									.getStringArray(descriptions);
							String[] trackTypesStr = null;
							trackTypesStr = resources.getStringArray(trackTypes);

							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.image = playlist.image;

							// The four string arrays come from the resource IDs in the intent,
							// each defaulting to 0 when its extra is absent, and build() turns the
							// expander's result into the new playlist.
							expandedPlaylist = expander.expand(playlistFiles,
									titlesStr, descriptionStr, trackTypesStr)
									.build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				// A cancel that arrives during expand is checked only after expand returns, and it
				// discards the expanded result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is replaced
					// and PLAYLIST_EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					Intent result = new Intent();
					result.setAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;

					
					// Broadcast the intent
					result.putExtra(
							"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(result);
				}

				// Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
				// before SAVING, then SAVED or ERROR_SAVING, follows.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.SAVE"
				.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Set the playlist
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent
					.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);

		} else if ("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences preferences = getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264116.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so getStatus called from another component straight
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error
		Intent result = new Intent();
		result.setAction("com.dalroren.radio.al.alam.Radio264116.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the status field, so callers set the failure status first; FILENAME
		// and PLAYLIST_ID are added only when they are not null.
		result.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			result.putExtra(
					"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			result.putExtra(
					"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(result);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a task the
		// worker thread is already running instead of waiting behind it.
		if ((intent != null)
				&& "com.dalroren.radio.al.alam.Radio264116.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Once the service stops, onDestroy cancels whatever loader or expander is still
			// pending or running.
			this.stopSelf();
		}

		// Every intent, CANCEL included, is still passed on to the IntentService queue;
		// onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
