package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling load-, expand- and save-playlist
 * requests asynchronously.
 */
public class Radio264148_PlaylistManager extends IntentService {
	// Constants:
	/** Name */
	private static final String NAME = "Radio264148_PlaylistManager";
	
	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio264148.PlaylistManager";
	
	/** "loadPlaylist" action. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** "expandPlaylist" action. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** "savePlaylist" action. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** "cancelPlaylist" action. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** "playlistLoaded" broadcast. */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** "playlistExpanded" broadcast. */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** "playlistSaved" broadcast. */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** "PlaylistNotLoaded" broadcast. */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Error broadcast. */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** 
	 * Parameter 'status' (name of a {@link PlaylistStatus}).
	 */
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	/** 
	 * Parameter 'filename' specifies the playlist file to load, or save to.
	 * This parameter is also returned for errors loading or saving.
	 */
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	/** 
	 * Parameter 'files' specifies the resource identifier of the files array used
	 * when expanding the current playlist.
	 */
	private static final String EXTRA_FILES = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	/** 
	 * Parameter 'titles' specifies the resource identifier of the titles array used
	 * when expanding the current playlist.
	 */
	private static final String EXTRA_TITLES = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	/** 
	 * Parameter 'descriptions' specifies the resource identifier of the descriptions array used
	 * when expanding the current playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** 
	 * Parameter 'trackTypes' specifies the resource identifier of the track types array used
	 * when expanding the current playlist.
	 */
	private static final String EXTRA_TRACK_TYPES = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** 
	 * Parameter 'saveAfterExpanding' specifies whether the expanded playlist is saved
	 * to the given filename after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** 
	 * ID of the playlist concerned by a broadcast.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	/** 
	 * Maximum age in milliseconds of a loaded playlist before it is considered stale.
	 * If set to zero, the playlist is loaded regardless of its age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Fields:
	/** The playlist currently held in memory. */
	private static Playlist currentPlaylist;
	/** Broadcaster */
	private LocalBroadcastManager broadcaster;
	/** Current playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Loader used for the current load or save. */
	private volatile PlaylistLoader loader;
	/** Used when expanding the contents of a playlist. */
	private volatile PlaylistExpander expander;
	/** set to true whenever cancel was requested. */
	private volatile boolean cancelled;
	
	// Constructor:
	/**
	 * An {@link android.app.IntentService} subclass for handling load- and save-playlist requests 
	 * asynchronously.
	 */
	public Radio264148_PlaylistManager() {
		super(NAME);
	}

	// Methods:
	/**
	 * Load playlist (same as ACTION_LOAD).
	 * @param context which to charge the playlist from.
	 * @param filename to load the playlist from.
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit intent targets this service class. A max age of 0L disables the staleness
		// check; an intent without this extra gets the one-day default in onHandleIntent.
		Intent ret = new Intent(ACTION_LOAD, null, context, Radio264148_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Loads the playlist from the given file.
	 *
	 * @param filename
	 *            to load the playlist from.
	 * @param maxAgeMillis
	 *            Maximum age in milliseconds before the playlist is considered stale (zero: no limit).
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for stale, cancelled, failed, missing or unreadable files. The status set
		// here records which case applied, and the caller chooses its broadcast from that status
		// and the cancel flags.
		Playlist ret = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			// The body always ends in break, so it runs exactly once and serves only as a
			// single-pass block.
			do {
				try {
					// The start time is taken before loading, so the age is measured from when the
					// request began, not from after a slow read.
					long timeStart = System.currentTimeMillis();
					// Load local file if exists:
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// For example, a start of 1,000,000 and a loader timestamp of 900,000 give
						// an age of 100,000 ms, which is fresh under the one-day limit of
						// 86,400,000.
						long age = timeStart - loader.timestamp;
						// A negative age (timestamp after the start) also counts as stale. A
						// maxAgeMillis of zero or less skips the age check entirely.
						if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							// Get internal playlist from loader and return it!
							ret = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist before onHandleIntent sends
							// the loaded broadcast.
							AudioService.onPlaylistLoaded(ret);
						}
					}
					else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					// A missing file gets its own status, apart from read errors, and prints no
					// stack trace.
					setStatus(PlaylistStatus.NOT_FOUND);
					ret = null;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					ret = null;
				}
				break;
			} while (true);
		}
		return ret;
	}
	
	/**
	 * Read status of playlist manager (defaults to {@link PlaylistStatus#UNKNOWN}).
	 * @return The status of this playlistManager (in case it's running simultaneously with Audioservice).
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet. Enum.valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// The status comes from shared preferences, not from a service instance, so other
		// components see the last persisted state even after the service is gone.
		if (preferences != null && preferences.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Prefix of the actions and broadcasts of this service.
	 * @return action prefix.
	 */
	public static String getActionPrefix() {
		// Every ACTION_* constant is built from this prefix during static initialization. Changing
		// it renames all actions and broadcasts, so senders and receivers must agree on it.
		return "com.dalroren.radio.al.alam.Radio264148.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist which is to be current (loaded) playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist is shared across service instances and outlives
		// each IntentService run.
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist.
	 * @param playlist which is to be saved to file.
	 * @param filename is where the playlist is to be saved to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename each end in ERROR_SAVING plus an
		// error broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only when save returns without an IOException. The broadcast
					// carries the filename so receivers can match it to their request.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the status of the PlaylistManager to given parameter (value) 
	 * and save to shared preferences associated with this preference Manager.
	 * @param status to save and save to shared preferences (e.g. SAVING).
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also persisted, so readStatus, isLoading
		// and isSaving see it.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Send error broadcast to client!
	 * @param filename (optional) file concerned (if null, it is not added).
	 * @param playlistId (optional) ID of the playlist concerned (if null, it is not added).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this to
		// report the right error kind.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Get the current playlist.
	 * @return Playlist the currently loaded or expanded playlist or null if nothing is loaded 
	 * as of yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Read shared preferences associated with this preference Manager and check if expanding playlist,
	 * for instance, after re-instantiation of Radio264148_PlaylistManager.
	 * @param context to load data from its preferences.
	 * @return Returns true if expanding playlist (EXPANDING).
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Read shared preferences associated with this preference Manager and check if loading,
	 * for instance, after re-instantiation of Radio264148_PlaylistManager.
	 * @param context to load data from its preferences.
	 * @return Returns true if expanding (EXPANDING) or loading playlist (LOADING).
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat =readStatus(context); 
		// EXPANDING counts both here and in isSaving, because an expand request can go on to save
		// its result.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read shared preferences associated with this preference Manager and check if saving,
	 * for instance, after re-instantiation of Radio264148_PlaylistManager.
	 * @param context to load data from its preferences.
	 * @return Returns true if expanding (EXPANDING) or saving playlist (SAVING).
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat =readStatus(context); 
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop loader and expander from running if they are!
		if (status != PlaylistStatus.SAVING && loader != null 
		&& (loader.isPending() || loader.isRunning())) {
			// A loader busy with a save is not cancelled here; only running or pending loads are
			// stopped on destroy.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// Load playlist XML:
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// When this returns, the status is already FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING; the branches below only pick which broadcast to send.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check if loading or expanding were cancelled:
					if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
						// Cancellation is checked first, so a cancelled run reports
						// CANCELLED_LOADING whatever loadPlaylist returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Stale, missing and unreadable files all end up here. The broadcast
						// carries the status so receivers can tell these cases apart.
						Intent intentResponse = new Intent();
						intentResponse.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						intentResponse.putExtra(EXTRA_STATUS, status.name());
						intentResponse.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentResponse);
					}
					// Send broadcast and actual playlist on success!:
					else if (playlist != null) {
						Intent intentResponse = new Intent();
						intentResponse.setAction(ACTION_PLAYLIST_LOADED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the source for later EXPAND and SAVE
						// requests.
						currentPlaylist = playlist;
						intentResponse.putExtra(EXTRA_FILENAME, filename);
						intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentResponse);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works only from the in-memory playlist. Without an earlier load or
				// setCurrentPlaylist, it ends in ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// A missing resource-id extra reads as 0.
				int files = intent.getIntExtra(EXTRA_FILES, 0);
				int titles = intent.getIntExtra(EXTRA_TITLES, 0);
				int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
				int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not; the later save then
				// ends in ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// new expanded playlist in the source playlist's place
						expander = new PlaylistExpander(source.id, 
								source.folder);
						if (expander != null) {
							String[] tracks = resources.getStringArray(files);
							String[] trackTitles = resources.getStringArray(titles);
							String[] trackDescriptions = resources.getStringArray(descriptions);
							String[] trackTypesArr = resources.getStringArray(trackTypes);
							playlist = expander.expand(tracks, trackTitles, trackDescriptions, trackTypesArr)
									.build();
						}
					}
				}
				// Check if expanding was cancelled:
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					// currentPlaylist is replaced only after this call.
					AudioService.onPlaylistExpanded(playlist);
	
					Intent intentResponse = new Intent();
					intentResponse.setAction(ACTION_PLAYLIST_EXPANDED);
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intentResponse);
					
					// Save expanded playlist:
					if (saveAfterExpanding) {
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source.id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save playlist:
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this queued intent is handled, which may
				// be an expanded playlist from an earlier request.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the CANCEL action immediately, stopping any running loader or expander
	 * and the service itself.
	 * 
	 * @param intent
	 *            The Intent supplied to {@link android.content.Context#startService}.
	 * @param flags
	 *            Additional data about this start request.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 * 
	 * @return The value returned by the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// CANCEL is handled here because onHandleIntent processes requests one at a time
				// on its worker thread; there it would run only after the current work had
				// finished. This flag is never reset, so every later LOAD or EXPAND on this
				// instance reports as cancelled.
				cancelled = true;
				// Stop loader and expander from running if they are!
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to the superclass, so it is queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
