/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome to in-process receivers through LocalBroadcastManager.
 * Each step records a PlaylistStatus both in a volatile field and in a private preferences file,
 * so the static helpers can tell from any Context whether work is loading, expanding or saving. A
 * loaded or expanded playlist is kept in a static field that later expand and save requests read,
 * so those requests rely on an earlier load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand as they arrive, flagging the service and the active loader or expander before
 * stopping it.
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

public class Radio264548_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action and extra key, keeping them unique to the app's package.
	 */
	private static final String PACKAGE_NAME =
		Radio264548_PlaylistManager.class.getPackage().getName();
	
	private static final String ACTION_LOAD = PACKAGE_NAME + ".Radio264548.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio264548.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio264548.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".Radio264548.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of a saved playlist in milliseconds; zero or less turns the staleness check in
	 * loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED =
		PACKAGE_NAME + ".Radio264548.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		PACKAGE_NAME + ".Radio264548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		PACKAGE_NAME + ".Radio264548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		PACKAGE_NAME + ".Radio264548.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PACKAGE_NAME + ".Radio264548.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file that persists the last status, which getStatus reads back.
	 */
	private static final String PREFERENCES_FILE_NAME = PACKAGE_NAME + ".Radio264548.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";


	//////////////////////// Broadcast Manager ////////////////////////

	private LocalBroadcastManager broadcastManager;
	
	
	//////////////////////// Playlist Fields ///////////////////////

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Last status set; broadcastError and the NOT_LOADED broadcast send its name, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	

	//////////////////////// Static Playlist fields ////////////////////////
	
	static private Playlist currentPlaylist;

	
	//////////////////////// Constructor ////////////////////////
	
	public Radio264548_PlaylistManager() {
		super("Radio264548_PlaylistManager");
	}

	
	/**
	 * Builds a load request with a max age of zero, which skips the staleness check, so any
	 * readable saved playlist loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264548_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is stale, missing, failed or cancelled. A failed loader sets
	 * ERROR_LOADING; a cancelled one leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so age is measured from when the load
				// started. Example: a max age of 86400000 and a timestamp 90000000 ms before now
				// gives STALE and a null result; a timestamp in the future gives a negative age
				// and is stale too.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here; onHandleIntent makes it current
						// only if no cancel arrived.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Reads the persisted status, so it reflects the service's work even when called from another
	 * component; with no stored value it returns UNKNOWN. The stored text matches a constant
	 * because setStatus writes status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast action above starts with this string, so receivers can match all
	 * of them; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".Radio264548.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio264548_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when the save throws
	 * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path from falling through to the error handling
				// below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//////////////////////// Instance methods ////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so destruction does not cut off a save; an active
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread; LOAD, EXPAND and SAVE each begin by
	 * setting a status that the static helpers report while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {				
				
				setStatus(PlaylistStatus.LOADING);

				final String filename =	intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to one day: 1000 * 60 * 60 * 24 =
				// 86400000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
				
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING through the error broadcast even when a playlist was
					// loaded, and that playlist is not made current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
	
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Reaching here without a cancel means loadPlaylist left STALE,
							// NOT_FOUND or ERROR_LOADING, which goes out as the status extra.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
	
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works from the playlist last loaded, expanded or set; without one it
				// ends in ERROR_EXPANDING with no id.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {

					final String playlistId = sourcePlaylist.id;
					// The four resource ids name parallel string arrays of files, titles,
					// descriptions and track types that are passed to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion starts ends the request here, before
					// any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits description, image and author
								// from its source.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.author = sourcePlaylist.author;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// On success AudioService is told first, then the expanded playlist
						// becomes current and is announced, and last it is saved if requested.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Saves whichever playlist is current; a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker reaches it, so a cancel
	 * can stop work already running in onHandleIntent. The cancel intent still goes to super and
	 * later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
