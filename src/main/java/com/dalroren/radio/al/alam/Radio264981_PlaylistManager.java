/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts and a status that is also written to shared
 * preferences. A load reads a file through Playlist.PlaylistLoader, checks its age and stores the
 * result in the static currentPlaylist. Expand and save both work on that currentPlaylist, so they
 * need an earlier successful load or a call to setCurrentPlaylist. A cancel request is acted on in
 * onStartCommand, on the calling thread, by setting a volatile flag and cancelling the active
 * loader or expander; onHandleIntent then checks for cancellation once the blocking work returns.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio264981_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent dispatches on these actions; ACTION_CANCEL takes effect in onStartCommand,
	 * and its queued copy does nothing.
	 */
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.action.CANCEL";

	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.broadcast.ERROR";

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
	 * The shared-preferences file that holds the last status under STATUS_PREF_STRING, so
	 * readStatus can see it from any context.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264981.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This value is used only when a load intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Current playlist, when loaded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader for loading and saving playlists.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander for expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Sends local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Status of playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Cancel status.
	 */
	private volatile boolean cancelled;

	/**
	 * A constructor is required, and must call the
	 * super IntentService(String) constructor with a name for the worker thread.
	 */
	public Radio264981_PlaylistManager() {
		// IntentService queues the start intents and hands them to onHandleIntent one at a time on
		// a worker thread with this name.
		super("Radio264981_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent for this service, meant to be passed to startService.
		Intent intent = new Intent(Radio264981_PlaylistManager.ACTION_LOAD, null,
            		context, Radio264981_PlaylistManager.class);
		intent.putExtra(Radio264981_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check.
		intent.putExtra(Radio264981_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null with the status already set to ERROR_LOADING, STALE or
	 * NOT_FOUND; on a cancel the status stays LOADING. Each call makes a new loader and keeps it
	 * in the field so that onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is read before loading, so the time spent loading does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancel returns without changing status; onHandleIntent's cancel check runs next. A
			// failure sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or failed.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// A loader.timestamp later than now gives a negative age, which also counts as stale.
			// Example: max age 86,400,000, age 90,000,000 gives STALE.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				// Too old.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// The playlist is built only after the age check passes; AudioService is told before
			// onHandleIntent sends the loaded broadcast.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. The stored text comes from setStatus, which writes
	 * status.name(), so valueOf can map it back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_STRING)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_STRING, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}
	
	private static final String STATUS_PREF_STRING = "STATUS";

	/**
	 * Matches the prefix of the action and broadcast constants in this class.
	 */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio264981.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save will use, without loading one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio264981_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING; the error broadcast may
		// carry a null filename, in which case the extra is left out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This replaces any earlier loader. While status is SAVING, onDestroy leaves this loader
		// alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The saved broadcast carries only the filename.
			Intent intent = new Intent();
	    	intent.setAction(Radio264981_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra(Radio264981_PlaylistManager.EXTRA_FILENAME, filename);
	    	broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read
		// this.status. commit() writes synchronously, so readStatus in other components sees the
		// new value once this returns.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
	        	editor.putString(STATUS_PREF_STRING, status.name());
	        	editor.commit();
	        }
        }
	}

	/**
	 * Sends error broadcast.
	 * @param filename Filename or null if none
	 * @param playlistId Playlist ID or null if none
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra is the current status, so callers set the status before calling this.
		Intent intent = new Intent();
    	intent.setAction(Radio264981_PlaylistManager.BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(Radio264981_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(Radio264981_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(Radio264981_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stays null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This and the next two checks read the stored status rather than the in-memory field, so
		// they work from any ContextWrapper without a reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is loading or expanding a playlist in progress?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created before any intent reaches onHandleIntent, which depends on
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any loading or expanding still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand, save and cancel requests on the worker thread.
	 *
	 * @param intent The request; may be null.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null start intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Radio264981_PlaylistManager.ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Radio264981_PlaylistManager.EXTRA_FILENAME);
			// createLoadIntent always puts 0 here, so the 24-hour default applies only to intents
			// built elsewhere.
			final long maxAgeMillisecs = intent.getLongExtra(Radio264981_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// A cancel wins even if loadPlaylist returned a playlist. The flag set by
			// onStartCommand is checked alongside the loader's and expander's own states.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
		    		Intent loadedIntent = new Intent();
			    	loadedIntent.setAction(Radio264981_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// currentPlaylist is updated before the broadcast, so receivers that call
			    	// getCurrentPlaylist see the new playlist.
			    	currentPlaylist = playlist;
			    	loadedIntent.putExtra(Radio264981_PlaylistManager.EXTRA_FILENAME, filename);
			    	loadedIntent.putExtra(Radio264981_PlaylistManager.EXTRA_PLAYLIST_ID,
			    			playlist.id);
			    	broadcaster.sendBroadcast(loadedIntent);
				}
			} else {
				// The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING from
				// loadPlaylist, or LOADING if the loader stopped without any of these.
				Intent notLoadedIntent = new Intent();
		    	notLoadedIntent.setAction(Radio264981_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	notLoadedIntent.putExtra(Radio264981_PlaylistManager.EXTRA_STATUS, status.name());
		    	notLoadedIntent.putExtra(Radio264981_PlaylistManager.EXTRA_FILENAME, filename);
		    	broadcaster.sendBroadcast(notLoadedIntent);
			}
		} else if (Radio264981_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from a snapshot of the static playlist, so a setCurrentPlaylist
			// call during expansion does not change the input.
			Playlist rawPlaylist = currentPlaylist;
			if (rawPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is kept so that error broadcasts after expansion can still name the playlist
			// that was being expanded.
			final String oldPlaylistId = rawPlaylist.id;
			
			// Expand playlist
			Playlist playlist = null;
			// Each resource id defaults to 0. getStringArray throws Resources.NotFoundException
			// for an id that does not exist, so the intent must carry all four.
			final int filesResId = intent.getIntExtra(Radio264981_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Radio264981_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Radio264981_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Radio264981_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(Radio264981_PlaylistManager.EXTRA_FILENAME);
			// Only an empty string counts as unknown. Saving happens only when the extra asks for
			// it and the filename is not empty.
			final boolean storedPlaylistKnown = !"".equals(filename);
			final boolean storeExpandedPlaylist = 
					intent.getBooleanExtra(Radio264981_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) &&
					storedPlaylistKnown;
			// A cancel that arrived before this point skips reading the resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
				return;
			} else if (rawPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander takes only id and folder, so the other metadata is copied below.
					expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.folder);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.author = rawPlaylist.author;
						expander.description = rawPlaylist.description;
						expander.image = rawPlaylist.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A playlist that was expanded but then cancelled is dropped, and currentPlaylist
			// keeps its old value.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
						
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Passes the expanded playlist, before currentPlaylist is replaced by it.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
		    		Intent expandedIntent = new Intent();
			    	expandedIntent.setAction(Radio264981_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// currentPlaylist is replaced before the broadcast, so receivers see the
			    	// expanded playlist.
			    	currentPlaylist = playlist;
			    	expandedIntent.putExtra(Radio264981_PlaylistManager.EXTRA_PLAYLIST_ID,
			    			playlist.id);
			    	broadcaster.sendBroadcast(expandedIntent);
				}
				
				// Saving runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (storeExpandedPlaylist) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (Radio264981_PlaylistManager.ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. With no current playlist, it reports ERROR_SAVING
			// instead.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(Radio264981_PlaylistManager.EXTRA_FILENAME));
		} else if (Radio264981_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// No-op since it's already been handled by onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent may be blocked on earlier work; waiting
		// for the queue would delay it until that work finished.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio264981_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no id stops the service; IntentService's onDestroy then quits
				// its worker looper, so queued requests not yet started are dropped.
				stopSelf();
			}
		}
		// Every intent, including cancel, still goes to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
