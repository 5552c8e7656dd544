/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. A LOAD reads a playlist file and stores the result in the static
 * loadedPlaylist. EXPAND and SAVE then work on that same static playlist, so a load or a
 * setLoadedPlaylist call must come before them. Every step writes its status both to a field and
 * to shared preferences, which the static readStatus helpers read back for other components. A
 * CANCEL is handled in onStartCommand, off the worker queue, by setting flags that the worker
 * checks once its current step returns.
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

public class Radio264231_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action names and the broadcast names, so any receiver filter must use the full
	 * prefixed strings.
	 */
	private static final String ACTION_PREFIX = "com.dalroren.radio.al.alam.Radio264231.PlaylistManager.";
	
	/**
	 * Name of the preference file that setStatus writes and readStatus reads; the two must match.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio264231.PlaylistManager";
	
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader      loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ACTION_CANCEL sets this and nothing here clears it, so every later intent handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which is destroyed whenever its queue
	 * empties.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above 0. Without this extra, onHandleIntent would use its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio264231_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public Radio264231_PlaylistManager(){
		super("Radio264231_PlaylistManager");
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	/**
	 * Returns null on cancel, loader failure, stale data or I/O error. Only the last three change
	 * the status, so a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS){
		
		Playlist playlist = null;
		
		// Kept in a field so that onStartCommand and onDestroy can mark this load cancelled while
		// it runs.
		loader = new Playlist.PlaylistLoader();
		
		if(null != loader){
			
			try{
				
				// The start time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long beforeLoadingTime = System.currentTimeMillis();
				
				loader.load(this, filename);

				if(loader.isCancelled() || loader.hasFailed()){
					if(!loader.isCancelled()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: a start at 1000 and a timestamp of 400 give an age of 600, which fails
				// a max age of 500. A timestamp of 1200 gives -200, which also fails.
				long loadedMillisAgo = beforeLoadingTime - loader.timestamp;
				
				// A positive max age rejects playlists that are too old or dated in the future
				if(maxAgeMS > 0 && (loadedMillisAgo < 0 || loadedMillisAgo > maxAgeMS)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				
			}
			catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		
		// A save is left running: savePlaylist replaces loader and sets SAVING, so only a load or
		// pending load is cancelled here.
		if(status != PlaylistStatus.SAVING && null != loader &&
				(loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(null != expander && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is already running. The CANCEL intent is still passed to super and
		// queued, but onHandleIntent has no branch for it.
		if(intent != null){
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				
				if(null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(null != expander)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// The status is also stored in shared preferences so it can be read from other components
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(null != prefs){
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null){
				prefsEd.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value as soon as setStatus returns.
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * Sends whatever the status is at that moment, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistID){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)){

				// LOADING is stored before the work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; this default applies only when the intent lacks the
				// extra.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if(null != filename && !"".equals(filename)){
					
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					
					// Cancellation is checked before success, so a cancelled load is reported as
					// CANCELLED_LOADING through the error broadcast even if a playlist came back.
					if(cancelled || ((null != loader) && loader.isCancelled()) ||
							((null != expander) && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null != playlist){
						if(null != playlist){
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist changes only on success; a failed load keeps the
							// previous playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else{
					// A null or empty filename is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND reads the shared static playlist; if none was loaded, it ends as
				// ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist;
				
				if(null != playlist)
				{
					final String playlistID = playlist.id;
					// All four array ids must be supplied, because Resources.getStringArray throws
					// Resources.NotFoundException for an id with no array, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.
							getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded;
					
					if(cancelled){
						expanded = null;
					}
					else if(null != playlist) {
						Resources res = getResources();
						if(null != res){
							// Stored in the field so a CANCEL or onDestroy can call cancel on it
							// during expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

							if(null != expander){

								String[] files =
									res.getStringArray(filesResId);
								String[] titles = 
									res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander currentExpander = expander;
								// Author, description and version are carried over from the source
								// playlist, and expand plus build produce the new one.
								currentExpander.author = playlist.author;
								currentExpander.description = playlist.description;
								currentExpander.version = playlist.version;
								
								expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else{
								expanded = null;
							}
						}
						else{
							expanded = null;
						}
					}
					else{
						expanded = null;
					}
					// As with loading, cancellation takes priority over a result that was already
					// built.
					if(cancelled || (null != expander && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(null != expanded){

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if(null != expanded){
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// This runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding){
							savePlaylist(expanded, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at the moment this intent is handled.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		if(null != playlist && null != filename &&
				!"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN if no status was ever written. valueOf works because setStatus stores only
	 * enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus =
				PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(null != prefs && prefs.contains("STATUS")){
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedStatus;
	}
	
	/**
	 * Reads shared preferences rather than a field, so it works from any component even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
}
