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
 * IntentService runs each request one at a time on one worker thread, in arrival order. Cancel
 * requests are the exception: onStartCommand handles them on the main thread while a job is
 * running.
 */
public class Radio265012_PlaylistManager extends IntentService {
	/** Global constants */
	private final static String TAG = "Radio265012_PlaylistManager";
	/**
	 * Every action and broadcast name is built from getActionPrefix() when the class loads.
	 * Senders and receivers must use these same strings. The extras use a different prefix, so
	 * changing one does not change the other.
	 */
	private final static String actionLoad = Radio265012_PlaylistManager.getActionPrefix() + "action.LOAD";
	private final static String actionExpand = Radio265012_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private final static String actionSave = Radio265012_PlaylistManager.getActionPrefix() + "action.SAVE";
	private final static String actionCancel = Radio265012_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private final static String broadcastPlaylistLoaded = Radio265012_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String broadcastPlaylistSaved = Radio265012_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String broadcastPlaylistExpanded = Radio265012_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String broadcastPlaylistNotLoaded = Radio265012_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String broadcastError = Radio265012_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	private final static String extraFilename = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private final static String extraFilesResId = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private final static String extraTitlesResId = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private final static String extraDescriptionsResId = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String extraTrackTypesResId = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String extraPlaylistId = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private final static String extraSaveAfterExpanding = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String extraMaxAgeMillisecs = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String extraStatus = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	/** Intent for requesting load of playlist with specified filename. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Radio265012_PlaylistManager.class);
		intent.putExtra(Radio265012_PlaylistManager.extraFilename, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only checks when the value
		// is > 0. The 24-hour default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(Radio265012_PlaylistManager.extraMaxAgeMillisecs, (long) 0);
		return intent;
	}

	/** Current status of playlist loading/expanding. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Static copy of last playlist loaded or expanded, shared with other classes. */
	private static Playlist lastPlaylist = null;

	/** Local broadcaster. */
	private LocalBroadcastManager broadcaster;

	/** Current playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Current playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set to true when cancel intent received. */
	private volatile boolean cancelled;

	/** Basic constructor which sets the worker thread name to TAG. */
	public Radio265012_PlaylistManager() {
		super(TAG);
	}

	/** Attempts loading the specified playlist, returning it or null on error. */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// initialize loader
		loader = new Playlist.PlaylistLoader();
		// make sure loader was created
		if (loader != null) {
			try {
				// save current time for the age check below
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// if loading was cancelled or failed, return null; a failure sets ERROR_LOADING
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// age of the loaded playlist in milliseconds
				long playlistAge = currentTime - loader.timestamp;
				// A negative age means the saved timestamp is in the future, and it counts as
				// stale. Example: a max of 86400000 (24 h) and a timestamp 25 h old give an age of
				// 90000000, which is STALE and returns null. STALE then stays the status sent with
				// the not-loaded broadcast.
				if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// FRESH is set only after getPlaylist returns, so a throw from it leaves NOT_FOUND
				// or ERROR_LOADING as the status instead.
				playlist = loader.getPlaylist(this);
				// status: fresh
				setStatus(PlaylistStatus.FRESH);
				// hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			  catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		// null means failure. The reason is whatever status was last set: STALE, NOT_FOUND,
		// ERROR_LOADING, or LOADING if the load was cancelled.
		return playlist;
	}

	/** Returns a PlaylistStatus with current status of playlist loading/expanding, or PlaylistStatus.UNKNOWN if it can't be read. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Default status is PlaylistStatus.UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Retrieve status from SharedPreferences or return default if can't be retrieved
		SharedPreferences preferences = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio265012.PlaylistManager", Context.MODE_PRIVATE);
		// The file name and the "STATUS" key must match the ones setStatus writes. If no status
		// has been stored yet, this returns UNKNOWN.
		if (preferences != null && preferences.contains("STATUS")) status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** Returns the String prefixed to all this class's actions. */
	public static String getActionPrefix() {
		return "com.dalroren.radio.al.alam.Radio265012.PlaylistManager.";
	}

	/** Sets static field lastPlaylist to new Playlist object, for service and other activitites to use/access. */
	static void setLastPlaylist(Playlist playlist) {
		Radio265012_PlaylistManager.lastPlaylist = playlist;
	}

	/** Attempts saving passed Playlist object, broadcasting success or error to caller. */
	private void savePlaylist(Playlist playlist, String filenameToUse) {
		// check to make sure filename and playlist are valid
		if (playlist == null || (filenameToUse == null || "".equals(filenameToUse))) {
			// signal error through broadcaster and stop
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filenameToUse may be null here; broadcastError then leaves out the filename extra.
			broadcastError(filenameToUse, null);
			return;
		}

		// While the status is SAVING, onDestroy does not cancel the loader, so a save in progress
		// is allowed to finish.
		setStatus(PlaylistStatus.SAVING);
		// create playlist loader, passing playlist for saving
		loader = new Playlist.PlaylistLoader(playlist);

		// if playlist loader didn't get created, just return
		if (loader == null) {
			return;
		}

		// otherwise save playlist and broadcast success
		try {
			loader.save(this, filenameToUse);
			setStatus(PlaylistStatus.SAVED);
			// broadcast playlist saved success
			Intent intent = new Intent();
			intent.setAction(broadcastPlaylistSaved);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(extraFilename, filenameToUse);
			// Success is broadcast only after save() returns without throwing.
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
			// fall through to broadcastError below
		}
		// this is reachable only if saving threw an exception
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToUse, null);
	}

	/** Stores the passed status in this object and in SharedPreferences. */
	private void setStatus(PlaylistStatus status) {
		// Keep latest value in this object, so that other methods like broadcastError have access to it
		this.status = status;
		// Save status to preferences, so that getStatus can read it from other components
		SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio265012.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// update status in saved preferences
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the calling thread. Other components calling
				// getStatus therefore see this value before the next step here runs.
				editor.commit();
			}
		}
	}

	/** Broadcasts an ERROR through the local broadcaster, also including filename or playlist ID, if supplied as non-null. */
	private void broadcastError(String filename, String playlistId) {
		// signal error, return
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// current status of this object
		intent.putExtra(extraStatus, status.name());
		// The filename and playlist id extras are optional. Receivers must handle their absence.
		if (filename != null) intent.putExtra(extraFilename, filename);
		if (playlistId != null) intent.putExtra(extraPlaylistId, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/** Static getter for current value of static field lastPlaylist, for use by other classes. */
	static Playlist getLastPlaylist() {
		return Radio265012_PlaylistManager.lastPlaylist;
	}

	/** Static method returing true if playlist manager status is PlaylistManager.EXPANDING. */
	static boolean isExpanding(ContextWrapper context) {
		return Radio265012_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Static method returing true if playlist manager status is either PlaylistManager.LOADING or PlaylistManager.EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio265012_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Static method returing true if playlist manager status is either PlaylistManager.SAVING or PlaylistManager.EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio265012_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Called when playlist manager is first started. */
	@Override
	public void onCreate() {
		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		super.onCreate();
		// Create local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Cancels loading or expanding in progress. */
	@Override
	public void onDestroy() {
		// If not saving and the loader is still pending or running, then
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// cancel loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If the expander is still pending or running, then...
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel expanding
			expander.cancel();
		}
		// As ever, call superclass's method to do other general work required
		super.onDestroy();
	}

	/** Handles load, expand, save and cancel requests on the worker thread. */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist
			if (actionLoad.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio265012_PlaylistManager.extraFilename);
				// Default maximum age is 24 hours
				final long maxAgeMilliseconds = intent.getLongExtra(Radio265012_PlaylistManager.extraMaxAgeMillisecs, 86400000);
				// if filename is valid, attempt loading playlist
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// otherwise broadcast error and return.
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loading or expanding was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation is checked before playlist is tested for null. A cancelled load
					// therefore always reports CANCELLED_LOADING through the error broadcast,
					// never PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// playlist variable is null if loading failed
				if (playlist == null) {
					// send PlaylistStatus with broadcast so at least have some idea as to why playlist failed to load
					Intent feedbackIntent = new Intent();
					// The status extra carries the reason for the failure, as set in loadPlaylist.
					feedbackIntent.setAction(broadcastPlaylistNotLoaded);
					feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					feedbackIntent.putExtra(Radio265012_PlaylistManager.extraStatus, status.name());
					feedbackIntent.putExtra(Radio265012_PlaylistManager.extraFilename, filename);
					broadcaster.sendBroadcast(feedbackIntent);
				// tell other components playlist has been loaded
				} else if (playlist != null) {
					Intent feedbackIntent = new Intent();
					feedbackIntent.setAction(broadcastPlaylistLoaded);
					feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// keep reference to new playlist for other classes
					Radio265012_PlaylistManager.lastPlaylist = playlist;
					// lastPlaylist is assigned before the broadcast, so receivers calling
					// getLastPlaylist see the new playlist.
					feedbackIntent.putExtra(Radio265012_PlaylistManager.extraFilename, filename);
					feedbackIntent.putExtra(Radio265012_PlaylistManager.extraPlaylistId, playlist.id);
					broadcaster.sendBroadcast(feedbackIntent);
				}
			// Expand playlist
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding builds on lastPlaylist. If nothing has been loaded or expanded yet,
				// the request ends with ERROR_EXPANDING and no id.
				final Playlist oldPlaylist = Radio265012_PlaylistManager.lastPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Retrieve required resIds
					final int filesResId = intent.getIntExtra(Radio265012_PlaylistManager.extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(Radio265012_PlaylistManager.extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(Radio265012_PlaylistManager.extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(Radio265012_PlaylistManager.extraTrackTypesResId, 0);
					final String expansionFilename = intent.getStringExtra(Radio265012_PlaylistManager.extraFilename);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING. Only an empty string turns
					// saving off.
					final boolean saveAfterExpanding = (!"".equals(expansionFilename) && intent.getBooleanExtra(Radio265012_PlaylistManager.extraSaveAfterExpanding, false));
					Playlist expandedPlaylist = null;

					// Single-pass block, left early with break when expanding can't go on
					do {
						// Check cancelled received before doing anything else
						if (cancelled) {
							// A cancel that arrives before expanding starts is reported here with
							// the old playlist's id.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
						}
						// Check old playlist for validity
						if (oldPlaylist == null) { expandedPlaylist = null; break; }
						// Abort if no Resources object is available
						Resources resources = getResources();
						if (resources == null) { expandedPlaylist = null; break; }

						// Create new expander with old playlist
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the old playlist's attributes to the expander
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = oldPlaylist.description;
							currentExpander.author = oldPlaylist.author;
							currentExpander.version = oldPlaylist.version;
							expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					} while (false);

					// Check whether expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						// This check runs after build(), so a cancel that arrives while tracks are
						// being added throws away even a finished result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					// broadcast error if expanding failed
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					// broadcast success
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// tell other components playlist has been expanded
						if (expandedPlaylist != null) {
							Intent feedbackIntent = new Intent();
							feedbackIntent.setAction(broadcastPlaylistExpanded);
							feedbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// keep reference to new playlist for other classes
							Radio265012_PlaylistManager.lastPlaylist = expandedPlaylist;
							// lastPlaylist is replaced before the broadcast. A later expand
							// therefore builds on this expanded playlist.
							feedbackIntent.putExtra(Radio265012_PlaylistManager.extraPlaylistId, expandedPlaylist.id);
							broadcaster.sendBroadcast(feedbackIntent);
						}
						// save only when requested with a filename
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, expansionFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Save playlist
			} else if (actionSave.equals(action)) {
				// savePlaylist always uses lastPlaylist. If it is null, the request ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Attempt saving (broadcaster is called from savePlaylist method)
				savePlaylist(Radio265012_PlaylistManager.lastPlaylist, intent.getStringExtra(Radio265012_PlaylistManager.extraFilename));
			// Cancel is handled in onStartCommand
			} else if (actionCancel.equals(action)) {
				// do nothing (code to handle cancelling is in onStartCommand)
			}
		}
	}

	/** If cancel intent received, cancel loading and expanding and stop the service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if service command is cancel, then cancel loading of playlist
		if (intent != null && actionCancel.equals(intent.getAction())) {
			// Set cancel flag so that running operations see the cancellation
			cancelled = true;
			// Cancel loading and expanding (conditionally, dependent on whether loader and expander currently instantiated)
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stop service
			stopSelf();
			// super still queues the cancel intent, and onHandleIntent ignores it. stopSelf()
			// leads to onDestroy, which cancels the loader and expander again if they are still
			// pending or running.
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
