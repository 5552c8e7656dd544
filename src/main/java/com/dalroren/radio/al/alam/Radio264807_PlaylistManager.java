/*
 * Runs playlist loading, saving and expansion one request at a time on the IntentService worker
 * thread. Each outcome goes out as a local broadcast. Each step also records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can poll it through getStatus. A
 * successful load or expansion replaces the static currentPlaylist, which SAVE and EXPAND then
 * read, so EXPAND needs an earlier load. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the loader and expander that the worker is using.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264807_PlaylistManager extends IntentService {

	public Radio264807_PlaylistManager() { super("Radio264807_PlaylistManager"); }

	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264807.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// no parameters required
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast action is built on ACTION_PREFIX and carries CATEGORY_DEFAULT, so a receiver
	 * must register for these full strings.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers see the status that
	 * was set just before sending.
	 */
	protected static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read them on the main
	 * thread, hence volatile. savePlaylist also replaces loader, so it can hold a save rather than
	 * a load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives one service instance, since an IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264807_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads. The
		// one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}


	/**
	 * Returns null when the load fails, is cancelled, or the playlist is too old. Each case leaves
	 * its own status, and this status goes into the NOT_LOADED broadcast. If the loader only
	 * reports failure, the status is ERROR_LOADING; after a cancellation it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadedPlaylistAgeMilis) {
		Playlist res = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load runs, so age counts from the start of the call.
				// Example: a timestamp 10,000 ms before now with a max of 5,000 gives age 10,000 >
				// 5,000, so STALE. A timestamp after now gives a negative age, which is STALE
				// whenever the max is positive.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxLoadedPlaylistAgeMilis <= 0 || (age >= 0 && age <= maxLoadedPlaylistAgeMilis)) {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the fresh playlist here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(res);
					} else {
						//stale playlist - do nothing
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		// The name must match the one in setStatus. It is ACTION_PREFIX without its trailing dot,
		// giving "com.dalroren.radio.al.alam.Radio264807.PlaylistManager".
		final android.content.SharedPreferences settings = activity.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		// Returns UNKNOWN when setStatus has never written the key in this preferences file.
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; setStatus stores status.name().
			res = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a Context can call
	 * it without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus savedStatus = getStatus(activity);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264807_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone during a save, because savePlaylist reuses the loader field, so
		// a save in progress is not marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) { //currently loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { //currently expanding
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//filename and maxLoadedPlaylistAgeMilis
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 3600 * 24 = 86,400,000 ms is one day, used only if the
				// extra is missing.
				final long maxLoadedPlaylistAgeMilis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 3600l * 24l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist basePlaylist = loadPlaylist(filename, maxLoadedPlaylistAgeMilis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through PLAYLIST_ERROR, not NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//the loading of the basePlaylist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (basePlaylist == null) {
						// Reports the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						if (basePlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver can call
							// getCurrentPlaylist at once.
							currentPlaylist = basePlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, basePlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				//filename
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. With nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				//filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// The resource ids default to 0. Resources.getStringArray throws
					// NotFoundException for an id with no array, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the flag follows the extra.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Cancellation is checked before any resources are read.
					if (cancelled) { //cancellation has been requested
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// A new expander on each EXPAND is what onStartCommand and
								// onDestroy cancel.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancellation during expand wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the optional
							// save. That save sets SAVING and then SAVED, so after saving the
							// final status is SAVED, not EXPANDED.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// EXPAND without a loaded playlist reports ERROR_EXPANDING with neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				//no parameters required
			}
		}
	}


	//this method is called each time startService() is called
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread straight away, while
			// onHandleIntent would queue CANCEL behind the request it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				//no parameters required
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before PLAYLIST_SAVED is sent, so a receiver polling getStatus
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException from save; either way the filename goes
		// into the error broadcast.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * commit() writes synchronously, so a getStatus call made after any broadcast sees this value.
	 * Callers set the status before broadcastError, because that method reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final android.content.SharedPreferences settings = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (settings != null) {
			final android.content.SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		//sends PlaylistError broadcast
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

}
