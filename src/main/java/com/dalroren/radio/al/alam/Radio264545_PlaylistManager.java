/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast that carries the filename, playlist id or status
 * as extras. Each status change is held in a volatile field and also written to private
 * SharedPreferences, so static helpers such as isLoading can read it from any component without a
 * service instance. The static current playlist links the actions: a fresh load or a successful
 * expand replaces it, an expand builds on it, and a save writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander, because the
 * worker handles queued intents in sequence.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio264545_PlaylistManager extends IntentService {
	static final String ACTION_LOAD =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = 
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent with the filename and the loaded playlist's id after a fresh load.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent with the filename and the status name, which tells STALE, NOT_FOUND and ERROR_LOADING
	 * apart.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries the status name, plus the filename or playlist id only when the failing step knows
	 * them.
	 */
	private static final String ACTION_BROADCAST_ERROR =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
	/**
	 * When the intent lacks this extra, a load accepts saves up to one day old (86400000 ms = 24 ×
	 * 60 × 60 × 1000).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file that mirrors the status; it is not under the action
	 * prefix because it lacks the trailing dot.
	 */
	private static final String PREFS_PLAYLIST_MANAGER =
			"com.dalroren.radio.al.alam.Radio264545.PlaylistManager";
	
	private static final String PREFS_STATUS =
			"STATUS";
	
	/**
	 * Static, so it outlives a single service instance; EXPAND reads it as the base and SAVE
	 * writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status; sendError and the NOT_LOADED broadcast read it, so it
	 * must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Held in a field so onStartCommand and onDestroy can mark a running load or save as cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	
	public Radio264545_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio264545_PlaylistManager");
	}
	
	
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio264545_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so loads started through this
		// intent accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the save is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status at LOADING when cancelled so the caller can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
					// which exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp ahead of the clock gives a negative age and is also STALE unless
					// maxAge is not positive.
					long age = (now - loader.timestamp);
					// A non-positive maxAge accepts a saved playlist of any age
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isCancelled() == false) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Static so callers outside the service can read the status; a missing key gives UNKNOWN, and
	 * a stored name must match a PlaylistStatus constant because valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs == null || prefs.contains(PREFS_STATUS) == false) {
			status = PlaylistStatus.UNKNOWN;
		}
		else {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	public static String getActionPrefix() {
		// Every ACTION_ constant starts with this prefix, but the EXTRA_ keys do not.
		return "com.dalroren.radio.al.alam.Radio264545.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null or empty playlist or filename yields ERROR_SAVING and an error broadcast; on success
	 * the status becomes SAVED and PLAYLIST_SAVED is sent with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, and onDestroy leaves this loader alone while the status is
		// SAVING, so a save in progress is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Radio264545_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so an error broadcast sent right after reports the new
		// status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes whatever status was last set, so callers call setStatus before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, as an expand may end in a save when
		// save-after-expanding is set.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so they depend on onCreate
		// having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns without touching the stored status.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		String filename;
		String playlistId = null;
		long maxAgeMillis;
		Resources res;
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so readers see a load in progress
			// even if it fails at once.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The flag and the loader or expander state can each be set by onStartCommand; any of
			// them turns the result into CANCELLED_LOADING, even when a playlist was already
			// loaded and passed to AudioService.
			if (cancelled ||
					(loader != null && loader.isCancelled() == true) ||
					(expander != null && expander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a successful, uncancelled load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			boolean saveAfterExpanding;
			
			// Expanding needs a current playlist from an earlier load, expand or
			// setCurrentPlaylist call.
			Playlist base = currentPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			
			playlistId = base.id;
			
			// All four resource ids must be supplied; a missing one defaults to 0, for which
			// getStringArray throws Resources.NotFoundException.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns the save off; a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = "".equals(filename) == false &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, base.id);
				return;
			}
			else if (base != null && (res = getResources()) != null) {
				// Stored in the field before expanding so a CANCEL arriving meanwhile can reach
				// it; it takes the base's id and folder and copies its description, source and
				// category.
				expander = new Playlist.PlaylistExpander(base.id, base.folder);
				if (expander != null) {
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					expander.description = base.description;
					expander.source = base.source;
					expander.category = base.category;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// A cancel that arrives during expand is only noticed here, after expand returns.
			if (expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on a SAVE writes the expanded playlist, not the one that was
					// loaded.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			// The CANCEL was already acted on in onStartCommand; this queued copy has nothing left
			// to do.
			return;
		}
	}
	
	
	@Override
	public int onStartCommand(Intent startIntent, int startFlags, int startId) {
		// Cancellation is handled here so it takes effect while a task is running
		if (startIntent != null) {
			String action = startIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After flagging the work, asks the service to stop.
				stopSelf();
			}
		}
		return super.onStartCommand(startIntent, startFlags, startId);
	}


	@Override
	public void onDestroy() {
		// Running or pending work is marked cancelled on shutdown, except a loader while the
		// status is SAVING, so an unfinished save is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() == true || loader.isPending() == true)) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() == true || expander.isPending() == true)) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
