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
 * Loads audio playlist from a file and expands it with items based on a template.
 * Sends broadcasts on status changes. Saves loaded or expanded playlist to a file.
 */
public class Radio264138_PlaylistManager extends IntentService {
	/**
	 * Also names the IntentService worker thread that runs onHandleIntent.
	 */
	private static final String CLASS_NAME = "Radio264138_PlaylistManager";

	// Name of the preferences file that holds the status
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager";

	// Actions that the IntentService can perform
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.CANCEL";

	// Status broadcasts that it sends
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.ERROR";

	// Intent extras that it sends in status broadcasts
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

	// Intent extras that can be sent to access it
	private static final String EXTRA_MAX_AGE_MILLIS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Returns the common prefix of the action and broadcast constants.
	 *
	 * @return currently "com.dalroren.radio.al.alam.Radio264138.PlaylistManager."
	 */
	public static String getActionPrefix()
	{
		// Must stay equal to the start of every ACTION_ and BROADCAST_ constant. The EXTRA_
		// constants use a different prefix without "Radio264138".
		return "com.dalroren.radio.al.alam.Radio264138.PlaylistManager.";
	}

	// Playlist currently being processed (loaded or expanded or saved) and sent as status broadcast
	private static Playlist currentPlaylist = null;

	// Returns currently processed playlist, if any
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio264138_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Used to broadcast status
	private LocalBroadcastManager broadcastManager;

	// Current processing status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Has the user pressed the cancel button?
	private volatile boolean cancelled;

	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can cancel work that the worker
	 * thread is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the current loading/saving/expanding status from SharedPreferences.
	 * Use whenever the service object type is not available.
	 *
	 * @param context The application context wrapped in an object
	 * @return <li>PlaylistStatus.UNKNOWN if no SharedPreferences available</li>
	 * <li>PlaylistStatus.UNKNOWN if the preferences file has no value for PlaylistStatus</li>
	 * <li>The value of PlaylistStatus if it exists</li>
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		if (pref != null) {
			if (pref.contains("STATUS")) {
				String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				res = PlaylistStatus.valueOf(status);
			}
		}

		return res;
	}

	/**
	 * Returns whether a playlist is being loaded as viewable from within Activities
	 *
	 * @param context The application context wrapped in an object
	 * @return True if LOADING or EXPANDING else false
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end with a save.
		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether a playlist is being saved as viewable from within Activities
	 *
	 * @param context The application context wrapped in an object
	 * @return True if SAVING or EXPANDING else false
	 */
	static boolean isSaving(ContextWrapper context)
	{
		boolean res = false;

		PlaylistStatus st = readStatus(context);
		res = ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));

		return res;
	}

	/**
	 * Returns whether a playlist is being expanded as viewable from within Activities
	 *
	 * @param context The application context wrapped in an object
	 * @return True if EXPANDING else false
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent that loads a playlist file to memory, whatever its age
	 *
	 * @param context Android context the intent is created in
	 * @param filename Name of the playlist file without path
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent res = new Intent(ACTION_LOAD, null, context, Radio264138_PlaylistManager.class);

		res.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off in loadPlaylist. Without this extra, onHandleIntent
		// defaults to one day.
		res.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);						// No age limit

		return res;
	}

	/**
	 * Loads a playlist from a file, unless the file is older than the given age
	 *
	 * @param filename The file to read from
	 * @param maxAgeMillisecs Maximum age of the file; no limit if not greater than zero
	 * @return New playlist object if successful, else null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist res = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// In both cases res stays null. A failure sets ERROR_LOADING. onHandleIntent
				// reports isCancelled as cancelled and hasFailed as not loaded.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: maxAge 86,400,000 and a file saved two hours ago gives lastSaved
					// 7,200,000, so the file is FRESH. A timestamp in the future gives a negative
					// age, which is STALE unless there is no limit.
					long lastSaved = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((lastSaved >= 0) && (lastSaved <= maxAgeMillisecs))) {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return res;
	}

	public Radio264138_PlaylistManager()
	{
		super(CLASS_NAME);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop unfinished background work; a running save is left alone
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending()))
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending()))
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int before it is widened to
				// long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000 * 60 * 60 * 24);	// One day
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The order of checks matters: any cancellation wins over a result. A
					// cancelled expander left from an earlier EXPAND on this instance also ends
					// the load as cancelled.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null) && (loader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no loaded playlist there is no template, and the request ends as
				// ERROR_EXPANDING.
				Playlist template = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				if (template != null) {
					playlistId = template.id;
					// An absent extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still asks for a save.
					// savePlaylist then reports ERROR_SAVING.
					boolean doSave = ((!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(template.id,
									template.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// The patterns must be copied from the template before expand()
								// runs.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand() returns, because cancel() can arrive from the main
					// thread during expansion.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist, not the template.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the template, so a later SAVE or EXPAND works on the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (doSave) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and SAVED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand. By the time this intent reaches the
				// worker there is nothing left to do.
				;
			}
		}
	}

	/**
	 * Handles a cancel request at once: stops loading and expanding
	 * and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread, so this takes effect while
				// onHandleIntent is still busy. The flag belongs to this instance only, and a
				// restarted service begins uncancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, and intents still queued behind the current one are dropped.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Saves a playlist to a file
	 *
	 * @param source Playlist to save
	 * @param filename The file to save to without path
	 */
	private void savePlaylist(Playlist source, String filename)
	{
		if ((source == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a LOAD. onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(source);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Eine Broadcast mit der Status schicken
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Remembers the status locally AND creates a preference so the
	 * status can be retrieved from Activities
	 *
	 * @param status The current status to remember
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds EXTRA_STATUS in broadcasts. The preference lets activities read the
		// status through readStatus.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes to storage before returning, which is acceptable here because
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast for background processing error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus stored last, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
