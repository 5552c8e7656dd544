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
 * An {@link android.app.IntentService} subclass for handling asynchronous Playlist loading,
 * expanding and saving requests.
 */
public class Radio264223_PlaylistManager extends IntentService 
{
	// Action, extra and broadcast identifiers
	public static final String ACTION_PREFIX = 
			"com.dalroren.radio.al.alam.Radio264223.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String STATUS_PREF_ID =
			"com.dalroren.radio.al.alam.Radio264223.PlaylistManager";
	private static final String EXTRA_PREFIX =
			"com.dalroren.radio.al.alam.PlaylistManager.extra.";
	/**
	 * Default of 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms). It applies only when a load
	 * intent carries no max-age extra.
	 */
	private static final long LOAD_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the current playlist is shared by every instance of this service in the process
	 * and outlives each instance.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. No shown code ever resets it to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio264223_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		
		// A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
		// saved playlist of any age.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
				0L);
	
		return intent;
	}
	
	/**
	 * Loads a saved Playlist.
	 * 
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillisecs the maximum age of the saved playlist; if it is not
	 * greater than zero, the age is not checked
	 * 
	 * @return the Playlist, or null if it could not be loaded, if the loader
	 * was cancelled or stopped, or if the saved playlist was too old.
	 * Use the status to determine the reason for the failure.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Get start time, then try to load playlist:
				long startMillisecs = System.currentTimeMillis();
				loader.load(Radio264223_PlaylistManager.this, 
						filename);
						
				// If the loader was cancelled, no status is set here and null is returned. The
				// caller then checks the loader to choose which broadcast to send. A failed loader
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{		
					// Get elapsed time since playlist was saved:
					long loaded = loader.timestamp;
					// A negative result (save timestamp later than the start time) counts as not
					// fresh whenever a max age is set.
					long elapsedMillisecs = startMillisecs - loaded;
				
					// Continue if we have a max age and the playlist
					// is not too old, OR if we have no max age to check for...
					boolean freshOK = maxAgeMillisecs > 0 &&
							(elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs);

					// With a max age set, a playlist that is too old or has a future timestamp
					// becomes STALE and null is returned.
					if (freshOK || maxAgeMillisecs <= 0) 
					{	
						// Create the playlist from the loaded data:
						playlist = loader.getPlaylist(Radio264223_PlaylistManager.this);

						// Set state to fresh:
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}												
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) { e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so other components can query it without access to the service
	 * instance. Returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = caller.getSharedPreferences(
				STATUS_PREF_ID, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			// valueOf throws if the stored string is not the name of a PlaylistStatus constant,
			// for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// The save operation:
				loader.save(Radio264223_PlaylistManager.this, 
						filename);
				
				// The remaining lines report what happened:
				setStatus(PlaylistStatus.SAVED);
				Intent saveCompleteIntent = new Intent();
				saveCompleteIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveCompleteIntent.putExtra(EXTRA_PREFIX + "FILENAME", 
						filename);
				broadcaster.sendBroadcast(
						saveCompleteIntent);
				// Returning here keeps the error broadcast below for the failure paths only.
				return;
			} catch (IOException e) { e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preferences together. commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREF_ID, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor prefEditor = statusPrefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast reports the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String file, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (file != null)
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", file);
		if (playlistID != null)
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		broadcaster.sendBroadcast(errorIntent);
		
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
		
	static boolean isExpanding(ContextWrapper caller)
	{
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus statusToCheck = readStatus(caller);
		switch (statusToCheck)
		{
			case LOADING:
			case EXPANDING:
				return true;
			default: 
				return false;
		}
	}
		
	static boolean isSaving(ContextWrapper caller)
	{
		PlaylistStatus statusToCheck = readStatus(caller);
		switch (statusToCheck)
		{
			case SAVING:
			case EXPANDING:
				return true;
			default: 
				return false;
		}
	}
	
	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to name the worker thread.
	 */
    public Radio264223_PlaylistManager() 
    {
        super("Radio264223_PlaylistManager");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled; every broadcast in this class depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the loader if it is still busy, unless a playlist is being saved,
	 * and cancels the expander if it is still busy.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{		
		// Request loader to cancel:
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Request expander to cancel:
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
    /**
     * In an IntentService, onHandleIntent is run on a background thread.
     * Each request to start the service calls this method one at a time,
     * therefore it need not be re-entrant. 
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
    protected void onHandleIntent(Intent workIntent) 
    {
        // Without an intent there is no action to run.
        if (workIntent == null)
        {
        	return;
        }
 
        // Get the requested action
        String action = workIntent.getAction();
 
        // Take the necessary action depending on the requested action
        if (ACTION_LOAD.equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
        	
        	// Fetch filename and max age extras from intent:
        	String filename = workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        	// Falls back to the 24-hour default only when the extra is absent.
        	long fetchMaxAgeMillisecs = workIntent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        			LOAD_DEFAULT_MAX_AGE_MILLISECS);
  
			// Only proceed to load if the file name is OK:
    		Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, 
						fetchMaxAgeMillisecs);
        	}
			else {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
			}
  
			// Send a broadcast as the final step, if not aborting:
        	if (!cancelled && 
        			((loader == null || !loader.isCancelled())) &&
        			((expander == null || !expander.isCancelled())))
        	{
        		if (playlist != null) 
        		{
	        		// Broadcast a successful load message and return:
	        		// (Playlist was loaded within desired maximum age)
        			if (playlist != null) {
		        		Intent loadCompleteIntent = new Intent();
		        		loadCompleteIntent.setAction(ACTION_PREFIX
	        					+ "broadcast.PLAYLIST_LOADED");
		        		loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Stored before the broadcast, so receivers can fetch the playlist with
        				// getCurrentPlaylist.
        				currentPlaylist = playlist;
	        			// Only the filename and playlist ID are reported; the playlist
	        			// itself is kept as the current playlist
	        			loadCompleteIntent.putExtra(EXTRA_PREFIX + "FILENAME",
	        					filename);
	        			loadCompleteIntent.putExtra(EXTRA_PREFIX + 
	        					"PLAYLIST_ID", 
	        					playlist.id);
			        	broadcaster.sendBroadcast(loadCompleteIntent);
        			}
        		}
        		else
        		{
        			// Broadcast a message to say the playlist load was
        			// not successful, and return:
	        		Intent loadNotSuccessfulIntent = new Intent();
	        		loadNotSuccessfulIntent.setAction(ACTION_PREFIX
        					+ "broadcast.PLAYLIST_NOT_LOADED");
	        		loadNotSuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries the status set by loadPlaylist, e.g. STALE or NOT_FOUND.
        			loadNotSuccessfulIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        			loadNotSuccessfulIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		        	broadcaster.sendBroadcast(loadNotSuccessfulIntent);
        		}
        		return;
        	}
        	else
        	{	
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, null);
	        	return;
        	}
        }
        
        if (ACTION_EXPAND.equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlistToExpand = getCurrentPlaylist();
        	String playlistID = null;
        	if (playlistToExpand != null)
        		playlistID = playlistToExpand.id; 
        	Playlist expandedPlaylist = null;
			// Missing resource ID extras default to 0, and getStringArray throws
			// Resources.NotFoundException for ID 0.
			int filesResID = workIntent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
					0);
        	int titlesResID = workIntent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
        			0);
        	int descriptionsResID = workIntent.getIntExtra(EXTRA_PREFIX + 
        			"DESCRIPTIONS_RES_ID",
        			0);
			int trackTypesResID = workIntent.getIntExtra(EXTRA_PREFIX + 
					"TRACK_TYPES_RES_ID",
					0);
        	String saveFileName = workIntent.getStringExtra(EXTRA_PREFIX +
        			"FILENAME");
        	// A null filename passes this check. savePlaylist then rejects it and broadcasts
        	// ERROR_SAVING.
        	boolean saveAfterExpanding = 
        			!"".equals(saveFileName) &&
        			workIntent.getBooleanExtra(
        					EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        					false);
        	
        	if (playlistToExpand == null)
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistID);
        		return;
        	}
        	else if (cancelled)
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistToExpand.id);
        		return;
        	}
        	else
        	{
            	Resources res = getResources();
				if (res != null) {
	    			expander = new Playlist.PlaylistExpander(playlistToExpand.id,
	    					playlistToExpand.folder);
	        		if (expander != null) {
		        		String[] files = res.getStringArray(filesResID);
			        	String[] titles = res.getStringArray(titlesResID);
			        	String[] descriptions = res.getStringArray(descriptionsResID);	        	
			        	String[] trackTypes = res.getStringArray(trackTypesResID);
	        			expander.author = playlistToExpand.author;
						expander.description = playlistToExpand.description;
		        		expander.version = playlistToExpand.version;

		        		// Add the tracks, then get the resulting playlist:
		        		expandedPlaylist =
			        			expander.expand(files, titles, descriptions, 
			        					trackTypes).build(); 
	        		}
				}
        	}
    		
			// Send a broadcast as the final step, if not aborting:
        	if (expander != null && expander.isCancelled())
        	{	
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistID);
	        	return;
        	}
        	else if (expandedPlaylist != null)
        	{
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		// AudioService receives the expanded playlist. currentPlaylist is replaced just
        		// below.
        		AudioService.onPlaylistExpanded(expandedPlaylist);
        		
        		if (expandedPlaylist != null) {
		        	// Everything worked out OK: report playlist expansion:
	        		Intent expansionCompleteIntent = new Intent();
	        		expansionCompleteIntent.setAction(ACTION_PREFIX
	        				+ "broadcast.PLAYLIST_EXPANDED");
	        		expansionCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// This also updates the current Playlist:
	        		currentPlaylist = expandedPlaylist;
	        		expansionCompleteIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", 
	        				expandedPlaylist.id);
		        	broadcaster.sendBroadcast(expansionCompleteIntent);
        		}
	        	
	        	// If required, save after expanding the playlist
				if (saveAfterExpanding) {
					// Saving overwrites the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING.
					savePlaylist(expandedPlaylist, saveFileName);
				}
	        	return;
        	}
        	else
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistID);
        		return;
        	}
        }
        if (ACTION_SAVE.equals(action))
        {
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(getCurrentPlaylist(), 
        			workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
        	return;
        }
        if (ACTION_CANCEL.equals(action))
        {
        	// Cancelling is handled in onStartCommand()
        	return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// Handled here on the main thread because onHandleIntent would only see this
	        	// intent after the running request ends.
	        	cancelled = true;
	        	
	        	// Tell the loader to abort:
	        	if (loader != null) 
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	
	        	// Tell the expander to abort:
	        	if (expander != null) 
	        		expander.cancel();
	        	
        		// Stop loading service:
	        	stopSelf();
	        }
        }
        
        // Let the IntentService queue the intent as usual
        return super.onStartCommand(intent, flags, startId);
    }

}
