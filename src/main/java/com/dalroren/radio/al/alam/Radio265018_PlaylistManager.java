/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a playlist from a
 * file, expands a template playlist from string-array resources, and saves a playlist to a file,
 * and it reports each outcome through a local broadcast. Each step writes a PlaylistStatus into
 * private SharedPreferences, so other components can read progress through the static getStatus
 * helpers without binding to the service. The static currentPlaylist holds the playlist most
 * recently loaded or expanded. EXPAND uses it as its template and SAVE writes it out. A cancel
 * request does not wait in the intent queue: onStartCommand flags the running loader or expander
 * from the main thread and then stops the service.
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
import java.util.concurrent.atomic.AtomicReference;

public class Radio265018_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR and
	 * NOT_LOADED also carry EXTRA_STATUS, holding the PlaylistStatus name, so receivers can tell
	 * the reasons apart.
	 */
	public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum age in milliseconds before a saved playlist counts as stale. A value of 0 or less
	 * accepts any age, and onHandleIntent falls back to 24 hours when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string, because onHandleIntent then turns saving
	 * off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFIX = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager.";
	/**
	 * Private preferences file that keeps the last status under PREF_STATUS, so the status
	 * outlives each service instance.
	 */
	private static final String PREFS_NAME = "com.dalroren.radio.al.alam.Radio265018.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Updates the in-memory status, which the broadcasts report, and also the persisted copy.
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Static, so it outlives each service instance: IntentService stops itself once its queue
	 * drains, and the playlist stays available to the next EXPAND or SAVE and to
	 * getCurrentPlaylist callers.
	 */
	private static final AtomicReference<Playlist> currentPlaylist = new AtomicReference<Playlist>();

	static Playlist getCurrentPlaylist() {
		return currentPlaylist.get();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist.set(playlist);
	}
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. Each
	 * new instance starts at UNKNOWN even when the persisted value differs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Only a CANCEL handled in onStartCommand sets this, and it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
    /**
     * Published in fields so that onStartCommand and onDestroy, both on the main thread, can
     * cancel a job the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Max age 0 means the saved playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio265018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when loading succeeded and the file's timestamp is recent enough.
	 * Every other outcome returns null and leaves a status for onHandleIntent to broadcast. A
	 * cancel sets no status here, so LOADING remains until the caller replaces it.
	 */
	private Playlist loadFromFile(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (null != loader) {
	    	try {
	    		// Taken before load() so the age is measured against the moment loading began.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	            if ((loader.isCancelled()) || (loader.hasFailed())) {
	            	// Cancelled or failed: nothing is loaded; a failure sets ERROR_LOADING
	            	if (!loader.isCancelled())
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
		            long playlistAge = now - loader.timestamp;
		            // Example: with a max age of 86,400,000 ms and a timestamp 3,600,000 ms before
		            // now, the age is 3,600,000 and the playlist is FRESH. A timestamp in the
		            // future gives a negative age, which counts as STALE unless the max age is 0
		            // or less.
		            if ((maxAgeInMilliSecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeInMilliSecs))) {
		            	playlist = loader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService hears of the playlist before onHandleIntent publishes it in
		            	// currentPlaylist and broadcasts it.
		            	AudioService.onPlaylistLoaded(playlist);
		            } else
		            	setStatus(PlaylistStatus.STALE);
		        }
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it has to be caught first
	    		// to report NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return playlist;
	}
	
    public Radio265018_PlaylistManager() {
        super("Radio265018_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(
                /*context*/this);
	}

    /**
     * Runs on the main thread, possibly while the worker is still inside a job. A pending or
     * running expander is cancelled whatever the status is.
     */
    @Override
    public void onDestroy() {
    	// Don't cancel the loader while saving
    	if ((status != PlaylistStatus.SAVING) && (null != loader) && ((loader.isRunning()) || (loader.isPending())))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((null != expander) && ((expander.isPending()) || (expander.isRunning())))
        	expander.cancel();
        super.onDestroy();
    }

	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap within one
	 * instance. Each branch sets its status first, which lets getStatus report a job as soon as it
	 * starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The one-day default applies only when the extra is missing, since
	        	// createLoadIntent always supplies 0.
	        	long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

	        	Playlist playlist = null;
	        	if ((null != filename) && (!"".equals(filename))) {
	        		playlist = loadFromFile(filename, maxAgeInMilliSecs);
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	// Checked even when a playlist came back, so a cancel that arrives during loading
	        	// still overrides the result. The expander test also picks up an expander that was
	        	// cancelled during an earlier EXPAND in this instance.
	        	if ((cancelled) || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	            if (null != playlist) {
	                if (null != playlist) {
	    	            Intent loadedIntent = new Intent();
	    	        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Published before the broadcast, so receivers that call
	    	            // getCurrentPlaylist see the new playlist.
	    	            currentPlaylist.set(playlist);
	    	            loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    	            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        	broadcastManager.sendBroadcast(loadedIntent);
	                }
	                return;
	            } else {
	    	        Intent notLoadedIntent = new Intent();
	    	        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // Carries the status loadFromFile set, such as STALE or NOT_FOUND, so
	    	        // receivers can tell a stale file from a missing one.
	    	        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    	        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(notLoadedIntent);
	            	return;
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;
	        	// The template is whatever LOAD or an earlier EXPAND last published. If there is
	        	// none, the branch ends in ERROR_EXPANDING with no filename or id.
	        	Playlist template = currentPlaylist.get();
	        	String playlistId = null;
	        	if (null != template) {
	        		playlistId = template.id;
	        		// All four ids must be supplied: a missing extra reads as 0, and
	        		// getStringArray throws Resources.NotFoundException for id 0.
	        		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
	        		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// An empty filename turns saving off, but a null one does not. With a null
	        		// filename, savePlaylist reports ERROR_SAVING after a successful expand.
	        		boolean saveAfterExpanding = (("".equals(filename))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(/*filename*/null, template.id);
	        			return;
	        		} else if (null != template) {
	        			final Resources resources = getResources();
	        			if (null != resources) {
	            			expander = new Playlist.PlaylistExpander(template.id, template.folder);
	        				if (null != expander) {
	        			    	final String[] files = resources.getStringArray(filesResourceId);
	        			    	final String[] titles = resources.getStringArray(titlesResourceId);
	        			    	final String[] descriptions = resources.getStringArray(descriptionsResourceId);
	        			    	final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	        					
	        					expander.description = template.description;
	        					expander.version = template.version;
	        					expander.author = template.author;
	    	        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
	        		}
	        		
	            	// Tested before the playlist null check, so a cancelled expand reports
	            	// CANCELLED_EXPANDING even if build() returned a playlist.
	            	if ((null != expander) && (expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(/*filename*/null, playlistId);
	            		return;
	            	}
	            	if (null != playlist) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// AudioService is told first, then currentPlaylist is replaced and
	            		// EXPANDED is broadcast. An optional save runs last and sends its own
	            		// SAVED or ERROR broadcast.
	            		AudioService.onPlaylistExpanded(playlist);
	                    if (null != playlist) {
	        	            Intent expandedIntent = new Intent();
	        	        	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            currentPlaylist.set(playlist);
	        	            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	        	broadcastManager.sendBroadcast(expandedIntent);
	        	        	}
	        			if (saveAfterExpanding) {
	        	        	savePlaylist(playlist, filename);
	        			}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(/*filename*/null, playlistId);
	            	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(/*filename*/null, /*playlistId*/null);
	        	}
	        	return;
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current. If there is none, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);	        	
	        	
	        	Playlist playlist = currentPlaylist.get();
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(playlist, filename);
	        	return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Handled in onStartCommand
	        }
		}
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it and broadcasts SAVED on success.
	 * A missing playlist, a missing or empty filename, or an IOException all reach one shared
	 * ERROR_SAVING path, which reports the filename without a playlist id. Because the loader
	 * field is replaced, onStartCommand can still cancel it, while onDestroy leaves it alone
	 * during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);
		    if (null != loader) {
				try {
					loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
			        Intent savedIntent = new Intent();
			        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /*playlistId*/null);
	}
	
    /**
     * Reports the instance status, so callers must call setStatus before this. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a CANCEL
     * takes effect while a long job is still blocking the worker. stopSelf then leads to
     * onDestroy, which cancels a second time.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (null != intent) {
			final String action = intent.getAction();
			
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            if (null != loader)
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (null != expander)
	            	expander.cancel();
	            stopSelf();
	        }
    	}
    	// The superclass still queues the CANCEL intent, and onHandleIntent does nothing for that
    	// action.
    	return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return PREFIX;
	}
}
