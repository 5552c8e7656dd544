package com.dalroren.radio.al.alam;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlist data.
 */
public class Radio264120_PlaylistManager extends IntentService {
	/**
	 * This action tells the playlist manager to load a playlist.
	 */
	public static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.LOAD";
	
	/**
	 * This action tells the playlist manager to expand the current playlist.
	 */
	public static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.EXPAND";
	
	/**
	 * This action tells the playlist manager to save the current playlist.
	 */
	public static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.SAVE";
	
	/**
	 * This action tells the playlist manager to cancel its running work.
	 */
	public static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.CANCEL";
	
	
	/**
	 * This is the local broadcast message sent after a playlist is successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * This is the local broadcast message sent after a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * This is the local broadcast message sent after a playlist is successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * This is the local broadcast message sent after a playlist is successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * This is the local broadcast message sent after an error has occurred or an operation was cancelled
	 * while loading, expanding or saving the playlist.
	 */
	public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This is the bundle key that specifies the name of the file to load the playlist data from.
	 */
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	
	/**
	 * This is the bundle key that specifies the maximum allowed age in milliseconds (not seconds) of a
	 * playlist file before it is considered by the playlist manager to be stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * This is the bundle key that specifies the new status value of the playlist manager.
	 */
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	
	/**
	 * This is the bundle key that specifies the id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * These are the bundle keys that specify the resource ids of the arrays used to expand the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * This is the bundle key that specifies whether the expanded playlist is saved afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is the file name used for the preference data of this service.
	 */
	public static final String PREF_FILENAME_PREFIX = "com.dalroren.radio.al.alam.Radio264120.PlaylistManager";
	
	/**
	 * This is the key used to lookup the playlist manager's status in the preference data.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";
	
	
	/**
	 * Static, so it outlives any one service instance. It is read by EXPAND and SAVE, and replaced
	 * only after a successful, uncancelled load or expand.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Creates the {@link Radio264120_PlaylistManager} instance but does not load the actual
	 * playlist.
	 */
	public Radio264120_PlaylistManager(){
		super("Radio264120_PlaylistManager");
	}
	

	/**
	 * Passes a max age of 0, so the file is loaded whatever its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/**
	 * Returns null when the file is missing, stale, stopped or failed, or unreadable. Only a fresh
	 * read sets FRESH and notifies AudioService. If the loader stopped, the status stays as the
	 * caller set it; if it failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs){
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null){
			try{
				// Taken before load, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				
				loader.load(this, playlistFilename);
				
				if(!loader.isCancelled() && !loader.hasFailed()){
					final long age = (now - loader.timestamp);
					
					// A maxAgeMillisecs of 0 or less accepts a file of any age. Otherwise the age
					// must lie within 0..maxAgeMillisecs. A negative age (modification time after
					// now) counts as stale. Example: with 86,400,000 ms (24 h), a file 90,000,000
					// ms old gives STALE and no playlist.
					if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))){
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}else{
						setStatus(PlaylistStatus.STALE);
					}
				}else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe){
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Gets the current status of this playlist manager.
	 *
	 * @param	context		The context whose preference data will be accessed.
	 *
	 * @return	The current status of this playlist manager, to the best of our knowledge.
	 *
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Status is kept in preferences so the static queries work from any context, without a
		// service instance.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME_PREFIX, Context.MODE_PRIVATE);
		
		if((prefs != null) && prefs.contains(PREF_KEY_STATUS)){
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	

	/**
	 * Gets the action prefix used by this class.
	 *
	 * @return	The string that all of the action names used by this class have in common.
	 *
	 */
	public static String getActionPrefix(){
		// Every action and broadcast name starts with this prefix; the EXTRA_ keys do not.
		return (PREF_FILENAME_PREFIX + '.');
	}
	
	
	/**
	 * Sets the cached reference to the current playlist.
	 *
	 * @param	playlist	The current playlist that will be cached.
	 *
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	

	
	/**
	 * Saves the playlist information to a file.
	 *
	 * Note that this method is called on the worker thread.
	 *
	 * @param	playlist			The playlist to save.
	 *
	 * @param	playlistFilename	The name of the file to save the playlist to.
	 *
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename){
		// A null playlist, or a null or empty filename, fails without touching the loader.
		if((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistFilename, null);
		}else{
			// SAVING is set before writing so that onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null){
				try{
					loader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					
					broadcastManager.sendBroadcast(intent);
				}catch(IOException ioe){
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(playlistFilename, null);
				}
			}
		}
	}
	
	
	/**
	 * The field is set first so broadcastError reports it. commit() writes synchronously, so the
	 * static getters see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME_PREFIX, Context.MODE_PRIVATE);
		
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null){
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error message.
	 *
	 * @param	playlistFilename	The name of the playlist file.
	 *
	 * @param	playlistId			The id of the playlist.
	 *
	 */
	private void broadcastError(String playlistFilename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(playlistFilename != null){
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		
		if(playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Gets the cached reference to the current playlist.
	 *
	 * @return	The current playlist cached by this class or null if none.
	 *
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	
	/**
	 * Indicates whether or not the playlist is expanding its list of playable tracks.
	 *
	 * @param	context		The context whose preference data will be accessed.
	 *
	 * @return	true or false, depending on whether or not the playlist manager is expanding its playlist.
	 *
	 */
	static boolean isExpanding(ContextWrapper context){
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Indicates whether or not the playlist is loading or expanding its list of playable tracks.
	 *
	 * @param	context		The context whose preference data will be accessed.
	 *
	 * @return	true or false, depending on whether or not the playlist manager is loading or expanding its
	 *			playlist.
	 *
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Indicates whether or not the playlist is saving or expanding its list of playable tracks.
	 *
	 * @param	context		The context whose preference data will be accessed.
	 *
	 * @return	true or false, depending on whether or not the playlist manager is saving or expanding its
	 *			playlist.
	 *
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Initializes the service.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Upon being destroyed, cancels any long-running operations that are engaged.
	 */
	@Override
	public void onDestroy(){
		// The loader is left alone while SAVING, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((expander != null) && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)){
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A missing extra means 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent
				// passes 0 to disable the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				if((playlistFilename == null) || ("".equals(playlistFilename))){
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFilename, null);
				}else{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// A cancel that arrives while loading wins over a playlist that was read. The
					// result is dropped and CANCELLED_LOADING is broadcast instead.
					if(cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(playlistFilename, null);
					}else if(playlist != null){
						if(playlist != null){
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastMessage.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastMessage);
						}
					}else{
						Intent broadcastMessage = new Intent();
						broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastMessage.putExtra(EXTRA_STATUS, status.name());
						broadcastMessage.putExtra(EXTRA_FILENAME, playlistFilename);
						
						broadcastManager.sendBroadcast(broadcastMessage);
					}
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist currentPlaylist = Radio264120_PlaylistManager.currentPlaylist;
				
				if(currentPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}else{
					final String playlistId = currentPlaylist.id;
					
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
					if(cancelled){
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					}else if(currentPlaylist == null){
						playlist = null;
					}else{
						Resources resources = getResources();
						
						if(resources == null){
							playlist = null;
						}else{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							
							if(expander == null){
								playlist = null;
							}else{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist inherits category and source
								// from the current one.
								expander.category = currentPlaylist.category;
								expander.source = currentPlaylist.source;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel during building discards even a finished
					// result.
					if((expander != null) && expander.isCancelled()){
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}else{
						if(playlist != null){
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							if(playlist != null){
								Intent broadcastMessage = new Intent();
								broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
								Radio264120_PlaylistManager.currentPlaylist = playlist;
								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastMessage);
							}
							
							if(savePlaylist){
								// Runs on the same worker thread after the expanded broadcast.
								// Status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, playlistFilename);
							}
						}else{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, playlistId);
						}
					}
				}
			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the cached playlist; with none cached, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}else if(ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles a cancel request right away, before any queued work is processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// This runs on the main thread as each start request arrives, so a cancel takes effect
		// while the worker thread is still busy with earlier work.
		if(intent != null){
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}
				
				// stopSelf() without an id stops the service even when other start requests are
				// still pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, so it also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
