/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The playlist lives in a static field shared with callers. Each step's PlaylistStatus is kept
 * both in a volatile field and in private SharedPreferences, where static helpers read it from
 * other components. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from four string-array resources through a PlaylistExpander and may then save it,
 * and SAVE writes the current playlist. Results go out as local broadcasts whose actions start
 * with getPrefix(). A CANCEL is caught in onStartCommand before it is queued, flags the active
 * loader and expander, and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264541_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read through the static getter. It is set after a successful
	 * load or expand, or directly through setCurrentPlaylist. EXPAND and SAVE act on whatever it
	 * holds when they run.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the value last written to preferences by setStatus. It supplies EXTRA_STATUS in
	 * broadcasts and lets onDestroy leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not reset anywhere here. Once set, every later LOAD in this
	 * instance ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

    /**
     * Action strings matched in onHandleIntent; CANCEL is also matched in onStartCommand.
     */
    public static final String ACTION_LOAD = 
    		"com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND = 
    		"com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.EXPAND";
    
    public static final String ACTION_SAVE = 
    		"com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.SAVE";
    
    public static final String ACTION_CANCEL = 
    		"com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.CANCEL";

    /**
     * Extra keys. The FILES, TITLES, DESCRIPTIONS and TRACK_TYPES keys carry resource ids of
     * string arrays that EXPAND reads, and they default to 0 when absent.
     */
    public static final String EXTRA_FILENAME = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = 
    		"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Radio264541_PlaylistManager() {
        super("Radio264541_PlaylistManager");
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit LOAD intent. A max age of 0 turns off the age check in loadPlaylist, so a
	 * saved playlist of any age is accepted; without the extra, onHandleIntent would use its
	 * one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Radio264541_PlaylistManager.ACTION_LOAD, null, 
				ctx, Radio264541_PlaylistManager.class);
		intent.putExtra(Radio264541_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio264541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);    // playlist lifetime in milliseconds
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when it is stale, cancelled, missing or unreadable,
	 * leaving the reason in status. For example, with maxAge 86400000 a timestamp 90000000 ms old
	 * gives STALE, and so does a future timestamp, whose age is negative.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel this load while it runs.
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before load, so the time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			// A load that was cancelled without failing sets no status here and returns null;
			// onHandleIntent then reports it as CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long ageMilliSecs = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (
						ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent makes the playlist current and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Only a successful write returns early, after broadcasting PLAYLIST_SAVED with the filename.
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field; onDestroy does not cancel it while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status stored by setStatus, so any component can see progress without a service
	 * instance. Returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    	// Must match the preferences name used in setStatus.
    	final String PLAYLIST_MANAGER = "com.dalroren.radio.al.alam.Radio264541.PlaylistManager";
    	
    	final SharedPreferences prefs = ctx.getSharedPreferences(
    			PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.
					getString("STATUS", defaultStatus.name()));
	    }
	    return defaultStatus;
	}

	/**
	 * Callers append names such as broadcast.PLAYLIST_LOADED to this prefix to build broadcast
	 * actions.
	 */
	public static String getPrefix() {
		return "com.dalroren.radio.al.alam.Radio264541.PlaylistManager.";
	}

	/**
	 * commit writes synchronously, so the new status is stored before the worker thread takes its
	 * next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final String PLAYLIST_MANAGER = "com.dalroren.radio.al.alam.Radio264541.PlaylistManager";
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, 
    			Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
	    }
	}

	/**
	 * Puts the current status name in the broadcast, so status must be set before this is called.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
    	broadcast.setAction(getPrefix() + "broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcast);
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so they work from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result path sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save is left to finish. Otherwise a running or pending loader is marked CANCELLED, and a
	 * running or pending expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time in arrival order, so a SAVE queued after a
	 * successful EXPAND saves the expanded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Stored before validation so isLoadingOrExpanding reports true from the start.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0
                // to turn the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Checked before the result. A cancel that arrives after a successful load still
            	// ends as CANCELLED_LOADING with no PLAYLIST_LOADED broadcast, though AudioService
            	// was already notified inside loadPlaylist.
            	if (cancelled || (loader != null && loader.isCancelled()) || 
        				(expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                	return;
            	}
                if (playlist != null) {
                    if (playlist != null) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The static field changes only after the cancel check, here and in
	                	// EXPAND.
	                	currentPlaylist = playlist;
	                	broadcast.putExtra(EXTRA_FILENAME, filename);
	                	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
    		    	Intent broadcast = new Intent();
                	broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion starts from currentPlaylist; without one it fails at once with
            	// ERROR_EXPANDING and no ids in the broadcast.
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                	return;
            	}
            	final String playlistId = playlist.id;
                // A missing id reads as 0, and getStringArray throws Resources.NotFoundException
                // for an invalid id, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and the filename not empty. A null filename passes
                // this test and is then refused by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	Playlist played = null;
                if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null) {
            		Resources res = getResources();
                    if (res != null) {
                    	// Stored in the field so a CANCEL or onDestroy can stop it mid-expansion.
                    	// It takes the current playlist's id and folder, and its entries come from
                    	// the four arrays passed to expand.
                    	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    	if (expander != null) {
	                    	final String[] files = res.getStringArray(filesResId);
		                	final String[] titles = res.getStringArray(titlesResId);
		                	final String[] descs = res.getStringArray(descsResId);
		                	final String[] trackTypes = res.getStringArray(trackTypesResId);
		                	
		                	final Playlist expanded = expander.expand(files, titles, descs, trackTypes).build();
		                	played = expanded;
                    	}
                	}
            	}
            	// A cancel during expand outranks any result, so a cancelled expansion is neither
            	// published nor saved.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	if (played != null) {
            		setStatus(PlaylistStatus.EXPANDED);
    				// AudioService is notified before the playlist becomes current. Any save then
    				// runs on this worker thread before the next intent.
    				AudioService.onPlaylistExpanded(played);
    				if (played != null) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = played;
	                	broadcast.putExtra(EXTRA_PLAYLIST_ID, played.id);
	        			broadcastManager.sendBroadcast(broadcast);
    				}
    				if (saveAfterExpanding) {
                		savePlaylist(played, filename);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current when this intent is processed.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread as an intent arrives, so a CANCEL takes effect while another intent
	 * is still being handled. The CANCEL is still passed on to onHandleIntent, where it does
	 * nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, 
    		int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
		}
       return super.onStartCommand(intent, flags, startId);
    }
}
