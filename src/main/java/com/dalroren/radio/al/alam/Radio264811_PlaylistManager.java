/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves a playlist to a file.
 * Results go out as local broadcasts. Each status change is also written to shared preferences, so
 * the static helpers at the end can report progress without binding to the service. A successful
 * load stores its playlist in the static currentPlaylist. Expand reads that playlist, replaces it
 * with the expanded one and can then save it. A cancel intent is caught on the main thread in
 * onStartCommand, which flags the running loader or expander; the worker thread checks these flags
 * after each step.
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

public class Radio264811_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264811.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which is one day and fits in an int. It applies only when
	 * a load intent carries no max-age extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	
	public static final String PREFERENCES = "com.dalroren.radio.al.alam.Radio264811.PlaylistManager";	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives one service instance; an expand handled by a later instance still
	 * finds the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by onStartCommand and never cleared, so after a cancel every later load or expand
	 * queued to this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
		
	private LocalBroadcastManager broadcastManager;
	
	public Radio264811_PlaylistManager()
	{
		super("Radio264811_PlaylistManager");
	}
	
	/**
	 * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the playlist is accepted
	 * whatever its age. Without this extra, the one-day default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio264811_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return i;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and the status
	 * records which one. The time is read before load, so age is measured from when loading
	 * started. Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms old, age exceeds
	 * maxAge and the result is STALE. A timestamp in the future gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A plain cancel leaves the status unchanged here; onHandleIntent sets
				// CANCELLED_LOADING afterwards.
				if (loader.isCancelled() || loader.hasFailed())
				{
					//loading did not complete
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else
				{
					//loading completed
					long ageMillis = currentTimeMillis - loader.timestamp;

					if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge)))
					{
						//resource is older than maxAge
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is not cancelled here and an
		// unfinished save can still complete.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{	
				final String filename;
				final long maxAge;
				final Playlist result;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || ("".equals(filename)))
				{
					//no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					result = loadPlaylist(filename, maxAge);
					
					// Checked after loading because onStartCommand can set these flags on the main
					// thread while loadPlaylist runs.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The status name tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (result == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							String playlistId = null;
							if (result != null)
							{
								//remember the current playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist already sees the new playlist.
								currentPlaylist = result;
								playlistId = result.id;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}	
			}
			else if (ACTION_EXPAND.equals(action))
			{
				final int filesResId, namesResId, descriptionsResId, tracktypesResId;
				final Playlist sourcePlaylist;
				final Playlist result;
				final String saveFilename;
				final boolean saveWhenExpanded;
				String sourcePlaylistId = null;
								
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs an earlier load, or setCurrentPlaylist, in this process;
				// otherwise it reports ERROR_EXPANDING.
				sourcePlaylist = currentPlaylist; 
				if (sourcePlaylist == null)
				{
					//nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					sourcePlaylistId = sourcePlaylist.id;
				
					// Each of the four ids must name a string-array resource. A missing extra
					// yields 0, which is not a valid resource id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					saveWhenExpanded = ("".equals(saveFilename) != true) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					// Returns before any expander is built. The null assignment only satisfies the
					// final variable.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						result = null;
						return;
					}
					else
					{
						result = expandPlaylist(sourcePlaylist, filesResId, namesResId, descriptionsResId, tracktypesResId);
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(result);
						
						String playlistId = null;
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							playlistId = result.id;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveWhenExpanded) 
						{
							savePlaylist(result, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping triggers onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. It replaces the loader field with a
	 * loader wrapping the playlist for writing. An IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		if ((playlist != null) && (filename != null) && ("".equals(filename) != true))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The id and folder go to the constructor, and version, description, author and category are
	 * copied from the source. Returns null only when getResources returns null.
	 */
	private Playlist expandPlaylist(
			Playlist sourcePlaylist, 
			int filesResId, int namesResId, int descriptionsResId, int tracktypesResId)
	{
		final Playlist result;

		final Resources resources;

		result = null;
		
		resources = getResources();
		
		if (resources != null)
		{
			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
			
			if (expander != null)
			{					
				final String[] files, names, descriptions, tracktypes;
				
				files = resources.getStringArray(filesResId);
				names = resources.getStringArray(namesResId);
				descriptions = resources.getStringArray(descriptionsResId);
				tracktypes = resources.getStringArray(tracktypesResId);
					
				expander.version = sourcePlaylist.version;
				expander.description = sourcePlaylist.description;
				expander.author = sourcePlaylist.author;
				expander.category = sourcePlaylist.category;
				
				return expander.expand(files, names, descriptions, tracktypes).build();
			}
		}
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns. The value stays in preferences after the service stops.
	 */
	private void setStatus(PlaylistStatus status)
	{	
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so each caller sets the status before calling this. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (currentPlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264811_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{	
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String value;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				value = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		
		return result;
	}

	/**
	 * Like the two helpers below, this reads the persisted status, so it reports the last status
	 * written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
