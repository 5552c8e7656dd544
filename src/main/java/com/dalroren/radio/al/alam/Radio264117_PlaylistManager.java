/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Results go out as local
 * broadcasts that carry the status name, filename and playlist id. Every status change is also
 * written to private shared preferences, so the static readStatus helpers can query progress from
 * outside the service. The static currentPlaylist is shared state: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so an EXPAND needs a playlist to have been set first.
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

public class Radio264117_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file that setStatus writes and readStatus reads, so the last status stays
	 * readable after the service instance stops.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264117.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so once a CANCEL arrives every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty; it is
	 * reached through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix of the action strings only; extra keys use the shorter
	 * "com.dalroren.radio.al.alam.PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264117.PlaylistManager.";
	}

	public Radio264117_PlaylistManager() {
		super("Radio264117_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless a save is in progress, and cancel a running expansion
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Service has been cancelled
				cancelRequested = true;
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Builds a full playlist from four string-array resources named by the extras, using
			// the current playlist's id, folder and version.
			if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// A save is done only when the SAVE_AFTER_EXPANDING extra is true and the
					// filename is not empty.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion started skips the resource reads
					// entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built just before
					// the cancel is discarded and reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264117_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// The save runs right away on the same worker thread, so status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// createLoadIntent passes 0 here, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ("".equals(filename) || filename == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Returns null when the file is stale, missing, failed or cancelled, and the
					// status set inside loadPlaylist tells these cases apart.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled load is reported here, through the ERROR broadcast with
					// CANCELLED_LOADING.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264117_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// PLAYLIST_NOT_LOADED carries the status, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can decide whether to fetch again.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or an empty filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			} else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, so onDestroy and CANCEL see
	 * it; on success it broadcasts PLAYLIST_SAVED with the filename, and otherwise it sends ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * within the age limit, and it leaves the outcome in status for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time load spends is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					final long age = now - loader.timestamp;
					// A value of 0 or less means no age limit. A negative age, where the timestamp is
					// later than now, counts as stale. Example: with the 24 h default, a file
					// loaded 25 h ago is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// read playlist from local storage
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist file is outdated
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load leaves status at LOADING here, and onHandleIntent reports
					// it as CANCELLED_LOADING.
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
	 * Writes both the field and the preferences; commit is synchronous, so readStatus called
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus set) {
		status = set;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, set.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this, as every
	 * call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.LOAD", null, context, Radio264117_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 for never
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, since an expansion may be followed by a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
}
