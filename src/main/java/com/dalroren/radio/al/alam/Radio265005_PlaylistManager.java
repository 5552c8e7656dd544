/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus that setStatus persists to private shared
 * preferences, and as a local broadcast. onHandleIntent dispatches by action; a load goes through
 * loadPlaylist, which uses a Playlist.PlaylistLoader and checks the file's age. A successful load
 * becomes the static currentPlaylist, which a later expand reads and replaces and a save writes
 * out. Cancel requests are handled on the main thread in onStartCommand by flagging the running
 * loader and expander, which the worker checks after its work, while other components poll state
 * through readStatus and the static is* helpers.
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
 * 
 * Helper methods are provided for creating Intents to send appropriate action 
 * messages to this service (e.g. {@link #createLoadIntent(Context, String)}).
 * After each message is handled and processed, an appropriate status or
 * information broadcast Intent is sent by this service (see
 * {@link #getActionPrefix()}) to which other components can subscribe.
 * Information about the status of the Intent handling (including possible 
 * errors) can also be retrieved by calling 
 * {@link #readStatus(ContextWrapper)}.
 */
public class Radio265005_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives a single service instance, since IntentService stops itself
	 * once its queue is empty; getCurrentPlaylist and setCurrentPlaylist share it with other code.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress; volatile so onStartCommand and onDestroy, on
	 * the main thread, see the instance the worker created and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request; the load and expand branches check it after their work.
	 */
	private volatile boolean cancelled;

	public Radio265005_PlaylistManager() {
		super("Radio265005_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not cancelled; otherwise a running or pending load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents in
		// order and would only see this one after the current load or expand ended; the intent
		// still goes to super, which queues it, and onHandleIntent then ignores it.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist hitNewHistory;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);	
				// A missing or empty name fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					hitNewHistory = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a playlist that loaded is discarded
					// if the flag or either worker reports cancelled.
					if (cancelled || 
							loader != null && loader.isCancelled() ||
									expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						final Intent broadcast;
						// A loaded playlist becomes the current one that ACTION_EXPAND and
						// ACTION_SAVE later use.
						if (hitNewHistory != null) {
							if (hitNewHistory != null) {
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = hitNewHistory;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
										hitNewHistory.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// A null result carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist a previous load left in currentPlaylist; with
				// none it fails with ERROR_EXPANDING and no playlist id.
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
				} else {
					final String currentPlaylistId = loadedPlaylist.id;
					// Each resource id extra must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException for an id it cannot find,
					// including the default 0.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save flag is only read when the filename is not the empty string; a null
					// name still passes here and is then rejected by savePlaylist with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts returns here without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.folder);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.
										getStringArray(filesResId);
								final String[] titles = resources.
										getStringArray(titlesResId);
								final String[] descriptions = resources.
										getStringArray(descriptionsResId);
								final String[] trackTypes = resources.
										getStringArray(trackTypesResId);
								
								// The four arrays go to expand together, and build produces the
								// new Playlist that replaces the loaded one.
								expandedPlaylist = expander.
										expand(files, titles, descriptions, trackTypes).
											build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built after a
					// cancel is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// AudioService hears of the expanded playlist before any broadcast
						// receiver does, and a requested save runs only after both.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcast;
						if (expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist or null, and on null the status says why, except when the loader was
	 * cancelled: then the status stays LOADING and the caller reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		PlaylistStatus errorStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedStatus = loader.timestamp;
					long statusAge = now - loadedStatus;
					// A maxAgeMillis of zero or less skips the check; otherwise a timestamp in the
					// future or older than the limit is stale, e.g. with a 24 hour limit a file
					// saved 25 hours ago gives statusAge 90000000, above 86400000, so STALE and
					// null.
					if (maxAgeMillis > 0 &&
							(statusAge < 0 || statusAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}				
			setStatus(errorStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Every path that does not reach the SAVED broadcast falls through to ERROR_SAVING and an
	 * error broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus;
		if (playlist != null && filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, so onDestroy finds a
			// loader while status is SAVING and does not cancel it.
			loader = new 
					Playlist.PlaylistLoader(
							playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		errorStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(errorStatus);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns; the preference file name and key must match those in readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final String PREF_PLAYLIST_MANAGER = 
				"com.dalroren.radio.al.alam.Radio265005.PlaylistManager";
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String PREF_STATUS = "STATUS";
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the error status first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String hitNewHistoryId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (hitNewHistoryId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, hitNewHistoryId);			
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; setStatus stores enum names, which valueOf parses
	 * back, and a stored string matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREF_PLAYLIST_MANAGER = 
				"com.dalroren.radio.al.alam.Radio265005.PlaylistManager";
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPreferences != null) {
			String PREF_STATUS = "STATUS";
			if (sharedPreferences.contains(PREF_STATUS)) {
				String statusString = sharedPreferences.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio265005_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Radio265005_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the stale check in loadPlaylist, so a file of any age loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Shared by every ACTION_ and BROADCAST_ name below, so receivers must filter on the full
	 * prefixed strings.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio265005.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
}
