/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's
 * PlaylistStatus is written to a private SharedPreferences file, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding, and each outcome is announced with a
 * LocalBroadcastManager broadcast. The playlist produced by a load or an expansion is kept in a
 * static field, and later EXPAND and SAVE intents act on that field, so a playlist must already be
 * held there, either from LOAD or from setLoadedPlaylist. CANCEL intents are intercepted on the
 * main thread in onStartCommand, which flags the running loader or expander so the handler reports
 * a cancelled status instead of a result.
 */
package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264118_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file holding only the "STATUS" key, written by setStatus and read by readStatus,
	 * so the last status outlives this service instance.
	 */
	private static final String PREFS_FILE = "com.dalroren.radio.al.alam.Radio264118.PlaylistManager";
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264118.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	/**
	 * Read by onStartCommand and onDestroy on the main thread while onHandleIntent writes it on
	 * the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loading and saving; onDestroy skips cancelling it while the status is SAVING so an
	 * in-progress write is not interrupted.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives destruction of the service instance within the process; load and
	 * expand write it, save and the static accessors read it.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio264118_PlaylistManager() {
		super("Radio264118_PlaylistManager");
	}
	
	/**
	 * Return an intent that loads the given playlist file in the background.
	 * The maximum age is set to 0, so the loaded copy is never treated as stale.
	 * 
	 * @param context the context to use to create the new Intent
	 * @param filename the filename of the playlist to load
	 * @return An Intent that can be used as an argument to
	 *         {@link android.content.Context#startService(android.content.Intent)}
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent result;
		
		// An explicit component intent, so startService delivers it to this service's
		// onHandleIntent queue.
		result = new Intent(ACTION_LOAD, null, context, Radio264118_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * Load a playlist from the given file. If maxAgeMillis is positive and the
	 * stored copy is older than that (or dated in the future), the status is set
	 * to STALE and nothing is returned.
	 * @param filename filename of the playlist file
	 * @param maxAgeMillis maximum age of the stored playlist in milliseconds
	 * @return {@link Playlist} or {@code null} if there's a problem
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		
		long loadedPlaylistAge;
		long currentTimestamp;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader) {
			try {
				// Captured before loading, so the age is measured against the moment the request
				// started.
				currentTimestamp = System.currentTimeMillis();
				/*
				 * Load the on-device copy of the playlist. loader.timestamp is
				 * compared against the current time to find its age.
				 */
				loader.load(this, filename);
				// A cancelled but not failed loader leaves the status at LOADING and returns null;
				// the caller then sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default one-day maximum of 86,400,000 ms and a copy
					// stamped 90,000,000 ms ago, the age exceeds the maximum, so the status
					// becomes STALE and null is returned; a negative age means the stamp is ahead
					// of the clock.
					loadedPlaylistAge = currentTimestamp - loader.timestamp;
					if (maxAgeMillis > 0
						&& (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
						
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
		
		return result;
	}
	
	/**
	 * Return the current status of the most recent attempt to expand, load, or save
	 * a playlist.
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result;
		
		SharedPreferences settings;
		
		result = PlaylistStatus.UNKNOWN;
		settings =
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (null != settings) {
			// A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored
			// name matches no constant.
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so every broadcast sent from onHandleIntent has a manager, since onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != status) {
			if (null != loader
				&& (loader.isRunning() || loader.isPending())) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (null != expander
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(final Intent workIntent) {
		// This local shadows the static field, so the static is always written through the class
		// name below.
		Playlist loadedPlaylist;
		long maxAgeMillis;
		
		String action;
		String filename;
		
		Intent broadcast;
		
		if (null != workIntent) {
			action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// passes 0, which disables the age check.
				maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation source turns the outcome into CANCELLED_LOADING even if a
					// playlist was read: the service flag, the loader, or an expander still held
					// from an earlier EXPAND.
					if (!cancelled
						&& (null == loader || !loader.isCancelled())
						&& (null == expander || !expander.isCancelled())) {
						if (null != loadedPlaylist) {
							if (null != loadedPlaylist) {
								/**
								 * The loaded playlist contains the playlist ID.
								 */
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getLoadedPlaylist see the new playlist.
								Radio264118_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Carries the status that explains the failure, for example STALE or
							// NOT_FOUND, so receivers can decide whether to retry or fetch.
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the static field holds; when it is empty, the
				// result is ERROR_EXPANDING with no filename or id.
				loadedPlaylist = Radio264118_PlaylistManager.loadedPlaylist;
				if (null != loadedPlaylist) {
					Playlist expandedPlaylist = null;
					Resources resources;
					String playlistId = loadedPlaylist.id;
					boolean saveAfterExpanding = false;
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)
						&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// A cancel that arrived before expansion started reports CANCELLED_EXPANDING
					// with the playlist id and ends handling.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (null != loadedPlaylist) {
							resources = getResources();
							if (null != resources) {
								// The expander starts from the loaded id and folder; description,
								// image and category are copied so the expanded playlist keeps
								// them.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
								if (null != expander) {
									// The four arrays are handed to expand in parallel, one entry
									// per track.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.description = loadedPlaylist.description;
									expander.image = loadedPlaylist.image;
									expander.category = loadedPlaylist.category;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after build, so a cancel that lands during expand takes priority
					// over a result.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// A null result here means resources or the expander were unavailable, and
						// it maps to ERROR_EXPANDING.
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							
							if (null != expandedPlaylist) {
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the static playlist, so a later SAVE writes the
								// expanded version.
								Radio264118_PlaylistManager.loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Runs synchronously on the same worker thread after the EXPANDED
								// broadcast, so the status moves EXPANDED, then SAVING, then SAVED
								// or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment; savePlaylist reports
				// ERROR_SAVING if it is null.
				savePlaylist(Radio264118_PlaylistManager.loadedPlaylist,
						workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier LOAD or EXPAND is still running in onHandleIntent; the CANCEL intent itself is
		// still queued by the super call.
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != loader) {
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast.
		if (null == loadedPlaylist
			|| null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; the SAVING status set just
			// before keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(loadedPlaylist);
			if (null != loader) {
				boolean writeSucceeded = false;

				try {
					loader.save(this, filename);
					// Reached only if save returned without throwing, so the flag marks a
					// completed write.
					writeSucceeded = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (writeSucceeded) {
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates both the in-memory field and the stored copy, so broadcastError and readStatus
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		
		SharedPreferences settings =
			getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this; a null filename
	 * or id is simply omitted from the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Return a reference to the loaded playlist or {@code null}.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Set the reference to the loaded playlist, or {@code null} to
	 * remove the reference.
	 */
	static void setLoadedPlaylist(Playlist newValue) {
		loadedPlaylist=newValue;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return {@code true} if the playlist is being loaded or expanded.
	 * @param context
	 * @return {@code true} if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading, and isSaving counts it too, so both return true during
		// an expansion.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return {@code true} if the playlist is being saved or expanded.
	 * @param context
	 * @return {@code true} if the playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
}
