/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the ACTION_* intent actions, and reports each outcome as a local broadcast carrying
 * filename, playlist id or status extras. Each handler records a PlaylistStatus both in a field
 * and, through a synchronous SharedPreferences commit, in the PREFS file, so the static isLoading,
 * isSaving, isExpanding and readStatus helpers can check progress from any ContextWrapper. A
 * loaded or expanded playlist becomes the static currentPlaylist, which ACTION_EXPAND and
 * ACTION_SAVE then work on, so a load or setCurrentPlaylist must come before them. ACTION_CANCEL
 * is acted on in onStartCommand on the main thread, marking the loader and expander cancelled
 * while the worker checks those flags.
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

public class Radio264213_PlaylistManager extends IntentService
{
	//actions
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	//extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	//broadcasting
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Set in onCreate, which Android runs before any intent reaches onStartCommand or
	 * onHandleIntent; every broadcast goes through it and so reaches only receivers registered
	 * with LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcaster;
	
	//preferences
	private static final String PREFS = "com.dalroren.radio.al.alam.Radio264213.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	//variables
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by the worker thread in onHandleIntent and read or changed
	 * by onStartCommand and onDestroy on the main thread, so each side sees the other's latest
	 * writes.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	///////////////////
	//private methods
	///////////////////
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		//use playlist loader
		loader = new Playlist.PlaylistLoader();
		// Returns null on a stale copy, a missing file, an IOException, or when the loader reports
		// cancellation or an error without throwing. An error sets ERROR_LOADING; on cancellation
		// the status is left unchanged.
		Playlist playlist = null;
		if (loader != null)
		{
			// This local hides the status field; the catch blocks fill it and setStatus below
			// copies it to the field and the preferences.
			PlaylistStatus status;
			try
			{
				// Taken before load so the age is measured from the request. Example: maxAgeMillis
				// 86,400,000 and a loader timestamp 90,000,000 ms earlier gives STALE; a timestamp
				// 1,000 ms in the future gives -1,000, also STALE.
				long loadTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A failed load has already set ERROR_LOADING and falls through to return null; a
				// cancelled load leaves the status alone.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timeElapsedMillis = loadTimeMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check, and createLoadIntent passes
					// 0, so its loads are never STALE.
					if (maxAgeMillis > 0 && (timeElapsedMillis < 0 || timeElapsedMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}
		
		return playlist;
	}
	
	/////////////////////
	//static
	/////////////////////
	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264213.PlaylistManager.";
	}
	
	/**
	 * currentPlaylist is static, so it is shared with every instance and with these accessors, and
	 * it outlives each service instance, which IntentService stops once its queue is empty.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio264213_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work from other components
	 * without an instance; EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio264213_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent for this service; the max age of 0 turns off the
	 * staleness check, whereas leaving the extra out would give the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio264213_PlaylistManager.ACTION_LOAD, null, context, Radio264213_PlaylistManager.class);
		intent.putExtra(Radio264213_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio264213_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. setStatus stores name(), which valueOf turns back
	 * into the constant; a string naming no constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(Radio264213_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio264213_PlaylistManager.PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(Radio264213_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/////////////////////
	//private
	/////////////////////
	private void savePlaylist(Playlist playlist, String filename)
	{
		// save stays false when playlist or filename is null or empty, or when save throws; both
		// paths end in ERROR_SAVING and an error broadcast carrying the filename if there is one.
		boolean save = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			//set status to saving
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field, so onDestroy sees it and leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				save = true;
				
				//set status to saved
				setStatus(PlaylistStatus.SAVED);
				
				//notify UI
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				save = false;
			}
		}
		
		if (!save)
		{
			//set status to error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			//notify UI
			broadcastError(filename, null);
		}
	}
	
	/////////////////////
	//protected: IntentService
	/////////////////////
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order, so a load, expand and
		// save queued in that order each see the currentPlaylist left by the one before.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Radio264213_PlaylistManager.ACTION_LOAD.equals(action))
			{
				Intent broadcast = null;
				
				//set status to loading
				setStatus(PlaylistStatus.LOADING);
				
				//get arguments (maximum age defaults to one day)
				String filename = intent.getStringExtra(Radio264213_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Radio264213_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, even a returned playlist: the
					// ACTION_CANCEL flag, a cancelled loader, or a cancelled expander (the field
					// may still hold one from an earlier expand in this instance) all give
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						//notify UI
						if (playlist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sendBroadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Radio264213_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				//set status to expanding
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a current playlist the result is ERROR_EXPANDING with neither filename
				// nor id in the broadcast.
				Playlist current = Radio264213_PlaylistManager.currentPlaylist;
				if (current != null)
				{
					//get arguments
					String playlistId = current.id;
					// All four resource ids are needed: a missing extra gives 0, which names no
					// resource, so getStringArray below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Radio264213_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio264213_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio264213_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio264213_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio264213_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio264213_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist;
					// Only a cancel that arrives before expansion is caught here; one during
					// expand shows up through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							//use playlist expander
							expander = new Playlist.PlaylistExpander(current.id, current.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander got id and folder from current in its constructor
								// and gets these four fields from it too; the tracks come from the
								// four arrays, passed in the order of expand's parameters.
								expander.description = current.description;
								expander.version = current.version;
								expander.author = current.author;
								expander.image = current.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						//set status to expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the newly built playlist; currentPlaylist is replaced only
						// below.
						AudioService.onPlaylistExpanded(playlist);
						
						//notify UI
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						//save playlist, if requested
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED and
							// then SAVED or an error, and the stored status ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio264213_PlaylistManager.ACTION_SAVE.equals(action))
			{
				//set status to saving
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
				Playlist playlist = Radio264213_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Radio264213_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Radio264213_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				//handled in onStartCommand
			}
		}
	}
	
	/**
	 * The field is set first for broadcastError; commit writes synchronously, so a readStatus on
	 * another thread right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(Radio264213_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Radio264213_PlaylistManager.PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first; filename and
	 * playlist id are added only when non-null, and receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio264213_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Radio264213_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Radio264213_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/////////////////////
	//public: IntentService
	/////////////////////
	public Radio264213_PlaylistManager()
	{
		super("Radio264213_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//get instance of broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the loader is left running so a save is not marked cancelled;
	 * otherwise a running or pending loader is set to CANCELLED, and a running or pending expander
	 * is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		//not saving: stop loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		//stop expanding
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy rather than waiting its turn; super still queues the cancel intent,
	 * which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Radio264213_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				//stop loading
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				//stop expanding
				if (expander != null) expander.cancel();
				
				//stop service
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
