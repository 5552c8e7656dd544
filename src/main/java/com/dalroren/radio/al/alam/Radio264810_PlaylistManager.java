/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Cancel requests are handled at once on the
 * main thread in onStartCommand, which sets flags and cancels the current loader or expander;
 * onHandleIntent checks those after its work returns. Each status change goes into a volatile
 * field and into private SharedPreferences, so the static readStatus helpers can query progress
 * from other components. The static currentPlaylist is set when a load or expand succeeds, and
 * later save and expand requests work on it; without it they report an error.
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
 * An {@link IntentService} subclass that handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264810_PlaylistManager extends IntentService {
	/**
	 * Preference key shared by setStatus and readStatus inside the preferences file named after
	 * this service.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Returns the prefix of the action and broadcast strings this service uses.
	 * 
	 * @return the prefix, including the trailing "."
	 */
	public static String getActionPrefix() {
		// Matches the start of the action and broadcast constants below, but not the extra keys,
		// which use a prefix without Radio264810.
		return "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.";
	}

	/**
	 * Request actions: LOAD and SAVE are dispatched in onHandleIntent, while CANCEL takes effect
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264810.PlaylistManager.action.EXPAND";
	/**
	 * Resource ids of string arrays used by EXPAND; the four arrays are passed together to the
	 * expander.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for their status extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Nothing here clears this flag, so after one cancel it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance; IntentService instances end when
	 * their queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio264810_PlaylistManager() {
		super("Radio264810_PlaylistManager");
		// Only the field is set here; preferences keep their earlier value until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a job
		// that is already running. The intent is still handed to super and reaches onHandleIntent,
		// where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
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
		// A running save is left alone because the loader field also holds the saving loader, and
		// cancelling it could interrupt the file write.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 turns off the age check in loadPlaylist, so any readable file is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, so
			// files older than one day count as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			// A null or empty filename skips loading and is reported as ERROR_LOADING.
			if ((filename != null) && (!"".equals(filename))) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading returns, so a playlist that loaded fully is still
				// discarded if a cancel arrived in the meantime.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status extra carries the reason loadPlaylist stored, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the cached playlist, not data from the intent; savePlaylist reports
			// ERROR_SAVING if nothing is cached.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from a local copy of the static field, so a later change to currentPlaylist
			// does not affect this expansion.
			Playlist expandingPlaylist = currentPlaylist;
			String expandingPlaylistId;
			String filename = null;
			boolean saveToFile = false;
			Playlist newPlaylist = null;

			if (expandingPlaylist != null) {
				expandingPlaylistId = expandingPlaylist.id;
				// All four ids default to 0, and getStringArray has no array for id 0, so callers
				// must supply every id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, so saving can be requested; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so that onStartCommand or onDestroy can cancel it
						// while expand is running.
						expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.folder);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The expander may have been cancelled during expand; in that case any result is
			// dropped and reported as CANCELLED_EXPANDING.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylistId);
				return;
			}


			if (newPlaylist != null) {
				// After this, savePlaylist overwrites the status with SAVING and then SAVED or
				// ERROR_SAVING, so a save-after-expand ends with the save's status stored.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and the broadcast carries it too.
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastPlaylistExpanded(newPlaylist);
				if (saveToFile) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Replaces the loader field so that a cancel targets this load. The time is read before
	 * loading, so file age is measured from when the request started. For example, with the
	 * default 86,400,000 ms, a timestamp 90,000,000 ms earlier gives an age over the limit, so the
	 * status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without changing the status; onHandleIntent then
				// sees isCancelled and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long fileAge = now - loader.timestamp;

				// A negative age, meaning a timestamp after now, is also treated as stale.
				if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is built only after it passes the age check. currentPlaylist is set
				// later, in broadcastPlaylistLoaded.
				final Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field; because the status is SAVING,
	 * onDestroy will not cancel it. Invalid arguments and write failures both fall through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The cache is updated before sending, so receivers that call getCachedPlaylist get
			// this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Carries only the filename; receivers read the saved playlist from the cache.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updates the cache before sending, as broadcastPlaylistLoaded does, so the next save
			// or expand uses the expanded playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the broadcast that
	 * follows; this call runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264810.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before any request has run.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalroren.radio.al.alam.Radio264810.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
			final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}

		return currentStatus;
	}

	/**
	 * Counts EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers set the playlist that later SAVE and EXPAND requests work on, without going
	 * through a load.
	 */
	static void setCachedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCachedPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The status extra is always included, so each caller sets the status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
