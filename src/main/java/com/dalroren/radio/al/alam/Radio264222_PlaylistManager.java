/*
 * Runs playlist load, expand and save jobs one queued intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action to loadPlaylist, to expansion from resource arrays, or to savePlaylist. Each step records
 * a PlaylistStatus in a field and in private SharedPreferences, so the static getStatus-based
 * queries can read it from any context. The loaded or expanded playlist lives in a static field
 * that EXPAND and SAVE read, so they need a prior LOAD or setCurrentPlaylist. CANCEL is acted on
 * in onStartCommand to interrupt the running job.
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

public class Radio264222_PlaylistManager extends IntentService {

	// Set the action that this service will perform.
	private static final String ACTION_LOAD_PLAYLIST = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.LOAD";
	/**
	 * EXPAND builds a new playlist from the current one plus four string-array resources; SAVE
	 * writes the current playlist to EXTRA_FILENAME.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.SAVE";
	/**
	 * CANCEL takes effect in onStartCommand, before IntentService queues it, so it can reach a job
	 * already running on the worker thread.
	 */
	private static final String ACTION_CANCEL_CURRENT = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.action.CANCEL";
	
	// Sent from LOAD when the playlist is loaded.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent by LOAD when no playlist results without a cancel, for example a missing file, a failed
	 * read or stale data; EXTRA_STATUS carries which.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Sent from EXPAND when the items are loaded.
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Sent from SAVE when the playlist is saved.
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Sent when an operation fails or is cancelled.
	private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.broadcast.ERROR";
	
	// The error intent will include the current status in an extra (String).
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
	// File containing playlist.
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	
	// Unique playlist ID
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	
	// The extra in LOAD that specifies how old the playlist can be.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Any R.array resource ID
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Any R.array resource ID
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	
	// Any R.array resource ID
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	
	// Any R.array resource ID
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Boolean read only by EXPAND, and forced false when EXTRA_FILENAME is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Preferences file that keeps the last status of the service.
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264222.PlaylistManager";
	/**
	 * Its value is a PlaylistStatus name, written by setStatus and parsed back by getStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// The LocalBroadcastManager instance to send intents within the app
	private LocalBroadcastManager localBroadcastManager;
	
	// Keep current playlist in memory.
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the job in flight from another
	 * thread; this field holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value persisted by setStatus; broadcasts read this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264222_PlaylistManager() {
		super("Radio264222_PlaylistManager");
	}

	/**
	 * Explicit intent for this service; because a max age of 0 skips the staleness check, the
	 * 24-hour default in onHandleIntent applies only to intents lacking this extra.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		// To wrap it up nicely, encapsulate the creating of the appropriate intent.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio264222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // stale time disabled 
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale data or exception. A cancelled loader leaves the
	 * status at LOADING; a failed loader sets it to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the read.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long loadedTimestamp = loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and a file stamped two days earlier gives
				// 172,800,000, above the limit, so STALE; a stamp later than now gives a negative
				// age, also stale.
				long ageMillis = currentTimestamp - loadedTimestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status becomes FRESH and AudioService is told before onHandleIntent stores and
				// broadcasts the playlist.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A separate status lets receivers of PLAYLIST_NOT_LOADED tell a missing file from
				// a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, not a live field, so any component can ask even with the service
	 * stopped; with no stored key the answer is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) { 
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each action and broadcast constant starts with this string; the EXTRA_ keys use a different
	 * prefix and don't match it.
	 */
	public static String getActionPrefix() {
	    return "com.dalroren.radio.al.alam.Radio264222.PlaylistManager.";
	}
	
	// ---------------------------------------------------------
	// Save and Expand
	// ---------------------------------------------------------
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces what LOAD stored, so the next EXPAND or SAVE works on this playlist.
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Missing input is reported as ERROR_SAVING plus an error broadcast rather than thrown.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigning the shared field makes the write reachable by a cancel, though onDestroy
		// leaves loaders alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				// Broadcasts the Intent to receivers in this app.
				localBroadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field is set first and the commit is synchronous, so both copies agree before any
	 * following broadcast and getStatus sees the new state.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed or was cancelled; filename and id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent to receivers in this app.
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here too, so this stays true through both LOAD and EXPAND jobs.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// ---------------------------------------------------------
	// Android overrides
	// ---------------------------------------------------------

	@Override
	public void onCreate() {
		// The broadcast manager must exist before any intent is handled, since every job ends with
		// a send through it.
		super.onCreate();
		// Get an instance of a LocalBroadcastManager to send intents within the app
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a write in progress isn't
		// flagged; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 24*60*60*1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFile, maxAge);
				// A cancel wins over any result: even with a playlist returned, a flag on the
				// service, loader or expander makes the outcome CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				// Null here means loadPlaylist recorded NOT_FOUND, ERROR_LOADING or STALE, and
				// that status goes out in EXTRA_STATUS.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					if (playlistFile != null)
						localIntent.putExtra(EXTRA_FILENAME, playlistFile);
					// Broadcasts the Intent to receivers in this app.
					localBroadcastManager.sendBroadcast(localIntent);
				} else {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(playlist);
						if (playlistFile != null)
							localIntent.putExtra(EXTRA_FILENAME, playlistFile);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcasts the Intent to receivers in this app.
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured from the source so error broadcasts can name it even when expansion
				// yields nothing.
				String playlistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes only the source's id and folder; the tracks come from
						// the four resource arrays read next.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(typesResId);
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Rechecked after building because a cancel can arrive during expand.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// AudioService, the static playlist and the EXPANDED broadcast are all updated
				// before any save, so listeners learn of the new playlist even if saving then
				// fails.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is held; if none, savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_CURRENT.equals(action)) {
				// see onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker, so these
			// flags are how a running job is interrupted; super still queues the intent, which
			// does nothing when handled.
			if (ACTION_CANCEL_CURRENT.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
