package com.dalroren.radio.al.alam;

import static com.dalroren.radio.al.alam.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save intents one at a time on its worker thread. Status
 * is kept in a field and in shared preferences, so the static checks below can read it from other
 * components.
 */
public class Radio264115_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent parameters 
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing here clears it, so
	 * it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // one day
	private static Playlist currentPlaylist;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;

	public Radio264115_PlaylistManager() { super("Radio264115_PlaylistManager"); }

	/**
	 * Creates an Intent to load the playlist. The Intent sets no maximum age
	 * for the playlist.
	 * 
	 * @param caller Context
	 * @param filename Internal file name for a playlist
	 * @return Intent to load the playlist
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, 
				Radio264115_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, because loadPlaylist tests maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sets the current playlist. Playlists can also be loaded and saved by Intents
	 * sent to this service.
	 * 
	 * @param currentPlaylist current Playlist object to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264115_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return Playlist object for current playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Gets the current status of the PlaylistManager.
	 * 
	 * @param context Context with which to get the status
	 * @return Last status as a PlaylistStatus enum value
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
		// stored text is not a constant name.
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264115.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264115.PlaylistManager.";
	}
	/**
	 * Checks to determine if the playlist is expanding, using the status
	 * stored in shared preferences.
	 * 
	 * @param context Context with which to get the status
	 * @return true if the expansion is in process
	 */
	static boolean isExpanding(ContextWrapper context) { 
		return getStatus(context) == EXPANDING;
	}

	/**
	 * Checks to determine if the playlist is loading, using the status
	 * stored in shared preferences.
	 * 
	 * @param context Context with which to get the status
	 * @return true if the loading or expansion is in process
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return (status == LOADING || status == EXPANDING);
	}

	/**
	 * Checks to determine if the playlist is saving, using the status
	 * stored in shared preferences.
	 * 
	 * @param context Context with which to get the status
	 * @return true if the saving or expansion is in process
	 */
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return (status == SAVING || status == EXPANDING);
	}

	/**
	 * Saves the status to shared preferences.
	 * 
	 * @param status The new PlaylistStatus value
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so getStatus elsewhere sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dalroren.radio.al.alam.Radio264115.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles the incoming intents sent to the service. The service is started and 
	 * configured using an intent.
	 */
	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;

			// Loading a playlist.
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A null or empty filename gives ERROR_LOADING with no read attempt.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// The expander here may be left over from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio264115_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Expanding the current playlist with the tracks from resource arrays.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					boolean saveAfterExpanding = false;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && 
							intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(original.id, original.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								PlaylistExpander activeExpander = expander;
								activeExpander.title = original.title;
								activeExpander.description = original.description;
								playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expand or build is caught here. It returns without
					// EXPANDED and without saving.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264115_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast. Status then goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Saving the current playlist.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// Saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(Radio264115_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Loads the playlist from disk storage.
	 * 
	 * @param filename Internal file name for a playlist
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so delta is the file's age when loading began. Example:
				// maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A negative
				// delta, meaning a timestamp in the future, is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = now - loader.timestamp;
					if ( maxAgeMillis > 0 &&	(delta < 0 || delta > maxAgeMillis)) {
						setStatus(STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(FRESH);
					// AudioService is told before the caller's loaded broadcast goes out.
					AudioService.onPlaylistLoaded(result);
				} else if (!loader.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Stored in the field so onStartCommand and onDestroy can reach the writer.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The broadcast carries the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may still be busy on the worker
				// thread.
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() without a start id stops the service even with intents still queued.
				stopSelf();
			}
		}
		// The super call still queues the cancel intent for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the write can finish. A running expander is always
		// cancelled.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
