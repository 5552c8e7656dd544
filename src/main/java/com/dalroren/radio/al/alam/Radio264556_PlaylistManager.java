/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is written to the STATUS key of a
 * private SharedPreferences file by setStatus, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context without a service instance. A successful load stores its
 * result in the static currentPlaylist. A later expand reads and replaces that playlist, and a
 * save writes it out, so an expand needs a prior load or setCurrentPlaylist. Cancel requests act
 * in onStartCommand, and onHandleIntent checks the resulting flags after each long step.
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

// An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
public class Radio264556_PlaylistManager extends IntentService {

    /**
     * All action strings start with the getActionPrefix value. The four without the broadcast
     * segment are requests to this service, and the five broadcast ones are results sent through
     * broadcastManager.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	//handled in onStartCommand
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * These extra keys are used both on incoming request intents and on outgoing broadcasts;
     * EXTRA_STATUS carries a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
    
    /**
     * Key under which setStatus persists the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    
	/**
	 * In-memory copy of the last status set. broadcastError and onDestroy read it, while the
	 * static checks use the persisted copy; it is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save on the worker thread, and marked cancelled from onStartCommand
	 * or onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; onHandleIntent checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives single intents and service instances. This class sets it
	 * only after a successful load or expand; outside callers can set it with setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio264556_PlaylistManager() 
	{
		super("Radio264556_PlaylistManager");
	}
	
	//Create an intent to load from given filename
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
		// accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0); //always load from file
        return intent;		
	}
	
    /**
     * Returns null when the loader is stopped, the file is stale or missing, or reading fails; the
     * persisted status tells which, except after a cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;

		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the read ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;	//the loader was stopped, so give up
				}
				// Example: with a max age of 86400000 ms and a timestamp 90000000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp later than now
				// gives a negative age, which is also STALE. A max age of 0 or less skips the
				// check.
				long age = now - loader.timestamp;	//calculate time difference
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
		        playlist = loader.getPlaylist(this);
		        // On success the status becomes FRESH and the audio service receives the playlist
		        // before the caller broadcasts it.
		        setStatus(PlaylistStatus.FRESH);
		
				//hand the freshly loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
					
				return playlist;
		                        
		    } catch (FileNotFoundException e) {
		    	// A missing file gets NOT_FOUND, kept separate from other read errors, and that
		    	// status is later carried by the not-loaded broadcast.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    	return playlist;
		    }
		    catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		return playlist;
		    }
		}
		
		return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus from the same preference file and returns UNKNOWN
     * when none has been written. Enum valueOf throws IllegalArgumentException for a stored string
     * that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264556.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
        	String val = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()); 
        	result = PlaylistStatus.valueOf(val);
        }
    	return result;
    }

    public static String getActionPrefix() {
        return "com.dalroren.radio.al.alam.Radio264556.PlaylistManager.";       
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on, from outside the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null filename goes straight to ERROR_SAVING plus an error
     * broadcast, the same result as an IOException during the save. Only a completed save reaches
     * SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) { 
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // The new loader wraps the playlist for writing and replaces the shared field;
	        // onDestroy leaves this field alone while the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
	        try {
				loader.save(this, filename); 
				setStatus(PlaylistStatus.SAVED);	
				
		        //broadcast playlist saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);        		
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * Updates the in-memory status and commits it synchronously, so a static getStatus call made
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.dalroren.radio.al.alam.Radio264556.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		//set STATUS
        		editor.putString(STATUS, newStatus.name());
        		editor.commit();                		
        	}
        }
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status first.
	 * Filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		//broadcast error details
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted value, which keeps its last setting after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
    public void onCreate(){
        super.onCreate();
        
        // onHandleIntent and the save and error helpers send through this manager, and onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
	}
	
	@Override 
	public void onDestroy(){
		
		//if not saving, cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();	//do this last
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//this is called on a background thread
		
		if (intent != null) {
			final String action = intent.getAction();
			

			if (ACTION_LOAD.equals(action)) {	//load playlist from filesystem

				// Persisted before validation so isLoading is true at once; each exit path below
				// replaces this status.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day (86400000 ms);
				// createLoadIntent sends 0 to turn the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) { //must always supply filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
					
				// Cancellation is checked even when a playlist came back, so a late cancel throws
				// away the result and reports CANCELLED_LOADING instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	//check for interrupt that could've occurred in task above
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				if (playlist != null) {
					//broadcast playlist with PLAYLIST_LOADED event
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;	//keep a reference to it....
						result.putExtra(EXTRA_FILENAME, filename);
						// The broadcast carries only the filename and id; the playlist object is
						// reachable through getCurrentPlaylist.
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					//broadcast for playlist not loaded
					Intent result = new Intent();
					result.setAction(ACTION_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				           		
				}
			} else if (ACTION_EXPAND.equals(action)) {	//expand the current playlist

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist currentPlaylistLocal = currentPlaylist;	//local copy of the shared playlist
				// If no playlist has been loaded or set, the expand fails at once with
				// ERROR_EXPANDING and an error broadcast that has neither filename nor id.
				if (currentPlaylistLocal == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylistLocal.id;
				// Missing resource-id extras default to 0, and that value is passed unchanged to
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a filename that is not empty. A null
				// filename passes this test and is then turned down inside savePlaylist with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistLocal.id);
					return;
				} else if (currentPlaylistLocal != null) {
				
					Resources resources = getResources();
					if (resources != null) {

						// The expander starts from the current playlist's id and folder, and its
						// repeat and shuffle modes are copied from that playlist before expand
						// runs.
						expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.folder);
						if (expander != null) {

				        	// Files, titles, descriptions and track types come from the four array
				        	// resources named in the request.
				        	String files[] = resources.getStringArray(filesResId);
				        	String titles[] = resources.getStringArray(titlesResId);
				        	String descriptions[] = resources.getStringArray(descriptionsResId);
				        	String trackTypes[] = resources.getStringArray(trackTypesResId);
				        	
				        	//copy settings from the current playlist
				        	expander.repeatMode = currentPlaylistLocal.repeatMode;
				        	expander.shuffleMode = currentPlaylistLocal.shuffleMode;

				        	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

				}
				
				// As with loading, a cancel during the expand overrides any result and is reported
				// with the id of the source playlist.
				if (expander != null && expander.isCancelled()) {	//check for interrupt that could've occurred in task above
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
					
				if (playlist != null) {
					// EXPANDED is persisted and the audio service notified before the broadcast.
					// The new playlist then replaces currentPlaylist, so a following ACTION_SAVE
					// writes the expanded version.
					setStatus(PlaylistStatus.EXPANDED);

					//notify the audio service of the expanded playlist
					AudioService.onPlaylistExpanded(playlist);
					
					//broadcast playlist with PLAYLIST_EXPANDED event
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;	//keep a reference to it....
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);

						// When a save follows, the status moves on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);	//will broadcast the saved message
						}
						
					}				
					
				} else {
					// Reaching this point with no playlist is reported as ERROR_EXPANDING, with
					// the id of the source playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {	//save the current playlist
				// The save uses whatever currentPlaylist holds, so a missing playlist or filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {	//cancel any running tasks
				//handled in onStartCommand
			}
			
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a task already running
	 * in onHandleIntent. It sets the flag, cancels the loader and expander, and stops the service;
	 * super still queues the cancel intent, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}	
				// Stopping the service leads to onDestroy, which applies its own cancellation to
				// the loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
