/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can query it through readStatus and the
 * is* helpers. Results go out as local broadcasts whose actions start with the broadcast prefix.
 * The loaded or expanded playlist is kept in a static field; EXPAND reads it, so it needs an
 * earlier successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand,
 * which can flag and stop work that onHandleIntent is still running.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264114_PlaylistManager extends IntentService {

	/**
	 * Every request action and broadcast action is built from this prefix, and getActionPrefix
	 * exposes it to receivers.
	 */
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264114.PlaylistManager.";

	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264114.PlaylistManager";

	/**
	 * Action for broadcast Intents.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * LOAD, EXPAND and SAVE do their work in onHandleIntent; CANCEL takes effect only in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Error broadcasts carry the status name and, when known, the filename and the playlist id.
	 */
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extra for broadcast Intent.
	 */
	private static final String BROADCAST_EXTRA_VALUE_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check; createLoadIntent passes 0, while a LOAD
	 * intent without this extra uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras for expand playlist Intents.
	 */
	static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read with a default of false; whether the expanded playlist is then saved also depends on
	 * EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key of the playlist status.
	 */
	static final String PREF_CURRENT_STATUS = "STATUS";

	/**
	 * Local broadcast.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist singleton.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Signal to cancel current task requested. 
	 */
	private volatile boolean cancelled = false;

	/**
	 * The loader is used for loading and saving a playlist, the expander for
	 * expanding a loaded playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both fields are replaced on each request and are read from onStartCommand and onDestroy to
	 * cancel work, so they are volatile for visibility across threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio264114_PlaylistManager() {
		super("Radio264114_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string comes from setStatus as
	 * an enum name, and valueOf would throw on any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_CURRENT_STATUS)) {
				String statusString = prefs.getString(PREF_CURRENT_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);				
			}
		}
		return result;
	}
    
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 skips the staleness check, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context cw, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, cw, Radio264114_PlaylistManager.class);
		result.putExtra(Radio264114_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Radio264114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as loading here, and isSaving treats it as saving too.
     */
    static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * onHandleIntent and broadcastError send through this manager, so it must be set before any
	 * intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is still running is cancelled only when the status is not SAVING, because the
	 * same loader field also does saves; a running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename ends the request with ERROR_LOADING before any
				// loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading returns; the expander check picks up one
				// left cancelled by an earlier EXPAND request on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// name travels with the broadcast.
				if (p == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(BROADCAST_EXTRA_VALUE_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when loading succeeds; a failed
						// load leaves the previous one in place.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist p = null;
				// The status is written before anything is checked, so readers see EXPANDING even
				// when the request fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local, so a reassignment during the expansion
				// does not change the playlist being expanded.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = current.id;
				// A missing resource id stays 0, and getStringArray rejects 0 with
				// Resources.NotFoundException.
				int fileResID = intent.getIntExtra(Radio264114_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(Radio264114_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descResID = intent.getIntExtra(Radio264114_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResID = intent.getIntExtra(Radio264114_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio264114_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Radio264114_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current == null) {
					p = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						p = null;
					} else {
						// The expander is stored in the field before expand runs, so
						// onStartCommand or onDestroy can cancel it partway through.
						this.expander = new Playlist.PlaylistExpander(current.id, current.folder);
						if (expander == null) {
							p = null;
						} else {
							String[] audioFileIDs = res.getStringArray(fileResID);
							String[] trackTitles = res.getStringArray(titlesResID);
							String[] trackDescriptions = res.getStringArray(descResID);
							String[] audioTrackTypes = res.getStringArray(trackTypeResID);
							p = expander.expand(audioFileIDs, trackTitles, trackDescriptions, audioTrackTypes).build();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
				}
				// AudioService is passed the expanded playlist. currentPlaylist is replaced with
				// it only after this call.
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, which replaces the
				// EXPANDED status.
				if (p != null && saveAfterExpanding) {
					savePlaylist(p, filename);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist falls through to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	 			savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The cancel flag and the loader and expander states are set here, before the intent is queued
	 * behind the work already running, so they reach a task in progress; the queued CANCEL then
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException. Cancel leaves
     * the status at LOADING; the other cases set ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING
     * respectively.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, and age is that time minus the saved
				// timestamp. For example, with a one-day limit of 86,400,000 ms, a file saved
				// 90,000,000 ms earlier is STALE; a timestamp in the future gives a negative
				// difference and is STALE too.
				long beforeLoading = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long difference = beforeLoading - loader.timestamp;
				if (maxAgeMillisecs > 0L && (difference < 0 || difference > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent stores it and broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
				return result;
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
     * Save the playlist to a file.
     * @param playlist Playlist to save
     * @param filename Name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// This needs a non-null playlist and a non-empty filename; failing that, or on an
		// IOException, control reaches the ERROR_SAVING broadcast at the end.
		if (playlist != null && !("".equals(filename)) && filename != null) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		localBroadcastManager.sendBroadcast(broadcastIntent);
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
	/**
	 * Update the local copy of the status, then persist it in shared
	 * preferences for use by other components.
	 * @param status New Status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously on the worker thread, so readStatus returns the new value as
		// soon as this returns.
		SharedPreferences.Editor editor = null;
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_CURRENT_STATUS, status.name());
				editor.commit();
			}
		}
	}
			
	/**
	 * The broadcast reads the status field, so each caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_EXTRA_VALUE_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return Prefix for all actions related to this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;			 
	}
}
