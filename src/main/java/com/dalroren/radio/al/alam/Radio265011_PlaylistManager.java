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
 * Manages the loading, saving, and expanding of playlists.
 * 
 * This class processes Intents for these actions and serves also to answer queries
 * about playlist status.
 *
 * This service makes the current Playlist object available to other Android components
 * for the duration of the app.
 */
public class Radio265011_PlaylistManager extends IntentService
{
	// Intent data extra ids
	private static final String PACKAGE_NAME = "com.dalroren.radio.al.alam";
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	// Intent and broadcast action ids
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Radio265011.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Mirrored into shared preferences by setStatus. The static query methods read that stored
	 * copy because they run without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives every later request
	 * handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so other components can reach it without binding. Holds the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio265011_PlaylistManager()
	{
		// IntentService handles queued intents one at a time on a worker thread with this name.
		super("Radio265011_PlaylistManager");
	}

	/**
	 * Constructs a new Intent for loading a playlist.
	 *
	 * @param context Calling context.
	 * @param playlistFilename File to load playlist from.
	 * @return Intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio265011_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the cache age check, so this load accepts the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Loads the current on-device playlist from a file.
	 *
	 * @param playlistFilename File to load playlist from.
	 * @param maxCacheMilliSecs Expire the cached file if older than this.  If 0, then ignore
	 * the cache time.
	 * @return If the playlist was loaded, then a Playlist object.
	 * Otherwise, then null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxCacheMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				
				// Load the playlist into Java data structures
				loader.load(this, playlistFilename);
	
				// On cancel the status is left as the caller set it, on failure it becomes
				// ERROR_LOADING, and null is returned.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
	
				// Check if the cached file is too old
				long cacheAge = now - loader.timestamp;
				// A negative age means the file is dated in the future, which is also treated as
				// stale.
				if (maxCacheMilliSecs > 0
						&&
					(cacheAge < 0
						||
					cacheAge > maxCacheMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Build the playlist from the loader
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Runs before onHandleIntent checks for cancellation and before the loaded
				// broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
			
			catch (FileNotFoundException e1)
			{
				// A missing file is reported as NOT_FOUND, not ERROR_LOADING. The caller then
				// sends PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e2)
			{
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Returns the status of playlist I/O operations (loading, saving, expanding, etc.)
	 *
	 * @param contextWrapper Caller's Context object.  Needed to access the shared preferences.
	 * @return Status of playlist I/O operations (loading, saving, expanding, etc.)
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	
	/**
	 * Returns the Intent action prefix used by this class.
	 *
	 * @return Intent action prefix.
	 */
	public static String getActionPrefix()
	{
		// Ends with a dot. Appending "broadcast.PLAYLIST_LOADED" and the like gives the full
		// action names.
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Sets the current loaded playlist for other Android components in the same app.
	 *
	 * @param playlist the playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist Newly loaded or expanded playlist to save.
	 * @param dstFilename File to save playlist into.
	 */
	private void savePlaylist(
			Playlist playlist,
			String dstFilename)
	{
		// A missing playlist or a null or empty filename fails before any file is touched. The
		// error broadcast may then carry no filename.
		if (playlist == null
			||
			dstFilename == null
			||
			"".equals(dstFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(dstFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			// Save the playlist into a file
			loader.save(this, dstFilename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			// Receivers' intent filters must list CATEGORY_DEFAULT, because every category on a
			// broadcast must appear in the filter for it to match.
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, dstFilename);
			broadcastManager.sendBroadcast(broadcast);
		}
		
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(dstFilename, null);
		}
	}
	
	
	/**
	 * Persists the given playlist status.
	 *
	 * @param status Playlist file status to persist.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance. The preference copy serves static callers and outlives
		// the service.
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns. Callers here run on the worker thread.
				editor.commit();
			}
		}
	}

	
	/**
	 * Broadcasts an error while manipulating a playlist.
	 * 
	 * @param filename Name of the file related to the error.
	 * @param playlistId ID of the playlist related to the error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must set the failure status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	/**
	 * Returns the current on-device playlist.
	 *
	 * @return Current on-device playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns true if this service is expanding a playlist.
	 *
	 * @return True if this service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if this service is loading or expanding a playlist.
	 *
	 * @return True if this service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			status == PlaylistStatus.LOADING
			||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if this service is saving or expanding a playlist.
	 *
	 * @return True if this service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return
			status == PlaylistStatus.SAVING
			||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so the handlers and broadcast helpers use it
		// without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled. A pending or running load is.
		if (status != PlaylistStatus.SAVING
				&&
			loader != null
				&&
			(loader.isPending()
				||
			loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&&
			(expander.isPending()
					||
				expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		// Process requests to load a playlist
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
			// day. createLoadIntent always sets 0 instead.
			long maxCacheMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null
				||
				"".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxCacheMilliSecs);
			
			// If the task was cancelled, then report it
			if (cancelled
					||
				(loader != null
					&&
				loader.isCancelled())
					||
				(expander != null
					&&
				expander.isCancelled()))
			{
				// Checked before the null test, so a cancelled load is reported as
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If it failed to load the file, then broadcast the error
			if(playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			if (playlist != null)
			{
				// Broadcast playlist file name and ID for other Activities
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers can fetch it with getCurrentPlaylist.
				setCurrentPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		
		// Process requests to expand a playlist
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// This local shadows the static field of the same name.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				String currentPlaylistId = currentPlaylist.id;
				// All four resource ids are required. 0 is never a valid resource id, so
				// getStringArray throws Resources.NotFoundException when one is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(saveFilename)
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Replace the current in-memory playlist with the expanded form
				if (cancelled)
				{
					// A cancel received before expansion starts skips the expansion.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				
				else if (currentPlaylist != null)
				{
					Resources res = getResources();
					
					if (res != null)
					{
						String[] parsedFiles;
						String[] parsedTitles;
						String[] parsedDescriptions;
						String[] parsedTrackTypes;
						
						// Create a playlist expander
						expander = new Playlist.PlaylistExpander(currentPlaylistId, currentPlaylist.folder);
						
						if (expander != null)
						{
							// Read the track lists from the resources
							parsedFiles = res.getStringArray(filesResId);
							parsedTitles = res.getStringArray(titlesResId);
							parsedDescriptions = res.getStringArray(descriptionsResId);
							parsedTrackTypes = res.getStringArray(trackTypesResId);

							// Copy the current playlist's fields into the expander
							expander.title = currentPlaylist.title;
							expander.image = currentPlaylist.image;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							
							// Expand the playlist with the tracks from the resources
							playlist = expander.expand(
									parsedFiles, parsedTitles, parsedDescriptions, parsedTrackTypes).build();
						}
					}
				}
				
				// If the task was cancelled, then report it
				if (expander != null
						&&
					expander.isCancelled())
				{
					// Checked before the result, so a cancel during expansion wins over a returned
					// playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				
				// Return success only if everything completed
				if (playlist != null)
				{
					// Change status to reflect the success
					setStatus(PlaylistStatus.EXPANDED);
					
					// Inform the audio service
					AudioService.onPlaylistExpanded(playlist);
					
					// Broadcast playlist ID for other Activities
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Qualified because the local currentPlaylist shadows the static field.
						// The expanded playlist replaces the current one before the broadcast.
						Radio265011_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Save playlist if the user opted to do so
					if (saveAfterExpanding)
					{
						// Saving sets its own SAVING, then SAVED or ERROR_SAVING, replacing
						// EXPANDED.
						savePlaylist(playlist, saveFilename);
						return;
					}
				}
				
				// Expanding failed
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				return;
			}
			// Reached only when no playlist has been loaded to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		
		// Process requests to save a playlist
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is loaded.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		}
		
		// Do nothing for ACTION_CANCEL
		else if (ACTION_CANCEL.equals(action))
		{
			// NOP
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
			&&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			// Handled here on the main thread, because onHandleIntent would only see this intent
			// after the running job finishes.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
