/*
 * Handles playlist LOAD, EXPAND, SAVE and CANCEL requests as an IntentService, so LOAD, EXPAND and
 * SAVE run one at a time on a worker thread, and it reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers such as getStatus and isLoading can read progress from any component. A
 * loaded or expanded playlist becomes the static current playlist. EXPAND and SAVE work on that
 * playlist, so one of them only succeeds after a LOAD or EXPAND has set it. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can stop a loader or expander that is already running.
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
 * Service that loads, expands and saves playlists on a worker thread and
 * reports the results through local broadcasts.
 */
public class Radio265003_PlaylistManager extends IntentService {
		
	private static final String EXTRA_PREFIX = "com.dalroren.radio.al.alam.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME = "com.dalroren.radio.al.alam.Radio265003.PlaylistManager";

	/**
	 * Volatile because onDestroy and broadcastError read it while the worker thread may be writing
	 * it through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled fields are set by onStartCommand on the main thread while
	 * the worker thread uses them, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it stays across intents and service instances in the same process; EXPAND reads
	 * it as its input and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() 
	{
		return "com.dalroren.radio.al.alam.Radio265003.PlaylistManager.";
	}
	
	public Radio265003_PlaylistManager() 
	{
	    super("Radio265003_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Radio265003_PlaylistManager.class );
		intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
		// Zero turns off the age check, because loadPlaylist only tests age when maxAgeMillis is
		// positive, and the 24-hour default in onHandleIntent never applies here.
		long maxAgeMillis = 0;
    	intent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis );
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file. A positive maxAgeMillis rejects a file whose age is negative or greater than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if ( this.loader != null )
		{
			try 
			{
		    	// The time is taken before loading, so the time spent reading the file doesn't
		    	// count towards the playlist's age.
		    	long current = System.currentTimeMillis();
				
				this.loader.load( this, filename );
				// A cancel returns without a new status, so the status stays at whatever the caller
				// set (LOADING). A failure sets ERROR_LOADING.
				if ( this.loader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
				if ( this.loader.isCancelled() || this.loader.hasFailed() )
					return null;

				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
				// current, age exceeds the limit and the result is STALE; a timestamp later than
				// current gives a negative age and is also STALE.
				long age = current - this.loader.timestamp;
				if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
				{
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				
				playlist = this.loader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				
				// AudioService is told about the playlist here, before onHandleIntent makes it the
				// current playlist and sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded( playlist );
			}
			catch ( FileNotFoundException e ) 		{ setStatus( PlaylistStatus.NOT_FOUND 		); 	}
			catch ( IOException e ) 				{ e.printStackTrace(); 							setStatus( PlaylistStatus.ERROR_LOADING ); }
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)   // Returns the playlist status previously saved in the shared preferences by setStatus(PlaylistStatus)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) )
			result = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return result;
	}
	
	static Playlist getCurrentPlaylist()   // Returns the playlist last loaded or expanded.
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)   // Returns true while a playlist is being loaded or expanded, otherwise false.
	{
		PlaylistStatus preferences = getStatus( contextWrapper );
		return preferences == PlaylistStatus.LOADING || preferences == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)   // Returns true while a playlist is being saved or expanded, otherwise false.
	{
		PlaylistStatus preferences = getStatus( contextWrapper );
		return preferences == PlaylistStatus.SAVING || preferences == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)   // Returns true while a playlist is being expanded, otherwise false.
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist value) 
	{
		currentPlaylist = value;
	}
	
	/**
	 * Saves the given playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			// The error broadcast carries ERROR_SAVING because the status is set just before it.
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			
			// The shared loader field is reused for saving, so onDestroy checks for the SAVING
			// status before marking it cancelled.
			this.loader = new Playlist.PlaylistLoader( playlist );
			if ( this.loader != null )
			{
				try 
				{
					this.loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					Intent broadcast = new Intent();
					broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( EXTRA_PREFIX + "FILENAME", filename );
					broadcastManager.sendBroadcast( broadcast );
				}
				catch ( IOException e ) 		
				{ 
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING ); 
					broadcastError( filename, null );
				}
			}
		}
	}
		
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so the flags set here are seen
		// by work already running on the worker thread.
		if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
		{
			this.cancelled = true;
			if ( this.loader != null )
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( this.expander != null )
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it later reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() );
				// commit writes synchronously, so a getStatus call right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// The status extra is read from the field, so callers must call setStatus before this to
		// report the right outcome.
		broadcast.putExtra( EXTRA_PREFIX + "STATUS", this.status.name() );
		if ( filename != null )
			broadcast.putExtra( EXTRA_PREFIX + "FILENAME", filename );
		if ( playlistId != null )
			broadcast.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast( broadcast );
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish, so a partly written file is avoided; only
		// loading and expanding are cancelled on destroy.
		if ( this.status != PlaylistStatus.SAVING )
			if ( this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) 
			{
				// LOADING is stored first so isLoading reports true for the whole load, including
				// a missing filename.
				setStatus( PlaylistStatus.LOADING );
				
				final String filename 		= intent.getStringExtra( 	EXTRA_PREFIX + "FILENAME" );				
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always puts 0.
				final long maxAge 			= intent.getLongExtra( 		EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24*60*60*1000 );				
				if ( filename == null || "".equals( filename) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = this.loadPlaylist( filename, maxAge );
	            
					// Cancellation is tested before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist was returned.
					if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						Intent broadcast = new Intent();
						broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						
						setCurrentPlaylist( playlist );
						
						broadcast.putExtra( EXTRA_PREFIX + "FILENAME", 		filename );
						broadcast.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", 	playlist.id );
						broadcastManager.sendBroadcast( broadcast );
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why nothing loaded, for example NOT_FOUND,
						// STALE or ERROR_LOADING as set by loadPlaylist.
						broadcast.putExtra( EXTRA_PREFIX + "STATUS", this.status.name() );
						broadcast.putExtra( EXTRA_PREFIX + "FILENAME", filename );
						broadcastManager.sendBroadcast( broadcast );
					}
				}
			} 
			else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) 
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				final Playlist basicPlaylist = getCurrentPlaylist();
				if ( basicPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				final String basicPlaylistId = basicPlaylist.id;
				
				// The four resource ids default to 0, and Resources.getStringArray throws
				// NotFoundException for an id that doesn't exist, so callers must supply all four.
				final int filesArrayId 					= intent.getIntExtra( 		EXTRA_PREFIX + "FILES_RES_ID", 	0 );
				final int titlesArrayId 				= intent.getIntExtra( 		EXTRA_PREFIX + "TITLES_RES_ID", 	0 );
				final int descriptionsArrayId 			= intent.getIntExtra( 		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesArrayId 			= intent.getIntExtra( 		EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 	0 );
				final String expandedPlaylistFilename	= intent.getStringExtra( 	EXTRA_PREFIX + "FILENAME" );				
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING instead
				// of writing.
				final boolean saveAfterExpanding 		= !"".equals( expandedPlaylistFilename ) && intent.getBooleanExtra( 	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );										
				
				Playlist expandedPlaylist = null;
				
				if ( this.cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, basicPlaylist.id );
					return;
				}
				else if ( basicPlaylist != null )
				{
					Resources resources = getResources();
					if ( resources != null )
					{
						// The expanded playlist keeps the basic playlist's id and folder through
						// the constructor, and its description, version and author through the
						// fields set below.
						this.expander = new Playlist.PlaylistExpander( basicPlaylist.id, basicPlaylist.folder);
						if ( this.expander != null )
						{
							final String files[] 				= resources.getStringArray( filesArrayId );
							final String titles[] 				= resources.getStringArray( titlesArrayId );
							final String descriptions[] 		= resources.getStringArray( descriptionsArrayId );
							final String trackTypes[] 			= resources.getStringArray( trackTypesArrayId );
							this.expander.description 	= basicPlaylist.description;
							this.expander.version 		= basicPlaylist.version;
							this.expander.author 		= basicPlaylist.author;
							expandedPlaylist = this.expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				if ( this.expander != null && this.expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, basicPlaylistId );
				}
				else if ( expandedPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					
			        // AudioService is told first; then the expanded playlist replaces the current
			        // one and PLAYLIST_EXPANDED is sent.
			        AudioService.onPlaylistExpanded( expandedPlaylist );
       				if ( expandedPlaylist != null )
       				{
       					Intent broadcast = new Intent();
       					broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
       					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
       					
       					setCurrentPlaylist( expandedPlaylist );
       					
       					broadcast.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id );
       					broadcastManager.sendBroadcast( broadcast );
       				}
       				
       				// Saving moves the status from EXPANDED to SAVING and then to SAVED or
       				// ERROR_SAVING, and sends its own broadcast.
       				if ( saveAfterExpanding )
       					this.savePlaylist( expandedPlaylist, expandedPlaylistFilename );
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, basicPlaylistId );
				}
			} 
			else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) 
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( 	EXTRA_PREFIX + "FILENAME" );				
				// Writes whichever playlist the last LOAD, EXPAND or setCurrentPlaylist call left
				// current; with none, savePlaylist reports ERROR_SAVING.
				this.savePlaylist( getCurrentPlaylist(), filename );
			} 
			else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) 
			{
				// Don't do anything; this has already been handled in onStartCommand:
			} 
		}
	}

}
