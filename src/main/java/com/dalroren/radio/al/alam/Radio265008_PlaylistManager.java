/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus in the volatile field and also
 * in private shared preferences, so other components can poll it through the static readStatus
 * helpers without a service instance. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or a generic error carrying the status name. The last loaded or expanded
 * playlist sits in a static field shared with callers, and expand works on whatever that field
 * holds. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Radio265008_PlaylistManager extends IntentService
{

//	
// variables
//
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread in onHandleIntent.
	 * The shown code never resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean			cancelled;
	/**
	 * Replaced for every load and every save. It is kept in a field so onStartCommand and
	 * onDestroy can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Static, so it outlives each service instance. It is written after a successful load or
	 * expand and read by the EXPAND and SAVE actions.
	 */
	private static Playlist				currentPlaylist;
	private LocalBroadcastManager		broadcastManager;
	
//
// constructor
//

	public Radio265008_PlaylistManager()
	{
		super( "Radio265008_PlaylistManager" );
	}

//
// public methods
//

	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.";
	}

//
// static methods
//

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key that setStatus writes. A missing key leaves
		// UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPreferences != null  &&  sharedPreferences.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static boolean isExpanding( ContextWrapper context ) { return readStatus( context ) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() { return currentPlaylist; }

	static void setLoadedPlaylist( Playlist playlist ) { currentPlaylist = playlist; }

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness test
	 * in loadPlaylist, while a LOAD intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.LOAD", null, context, Radio265008_PlaylistManager.class );
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename );

		// use maxAgeInMillis = 0 to prevent stale playlist behavior
		intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0 );
		return intent;
	}

//
// overrides
//

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach work that
		// onHandleIntent is still doing on the worker thread. The intent is still passed to super,
		// and onHandleIntent later ignores it.
		if ( intent != null  &&  "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			cancelled = true;

			// explicitly cancel in-flight tasks
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}

			// Once the service stops, onDestroy runs and repeats the cancel checks.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * A loader is left alone while status is SAVING, so a save in progress is not cut off.
	 * Otherwise a loader or expander is cancelled only while it is running or pending.
	 */
	@Override
	public void onDestroy()
	{
		// explicitly cancel in-flight tasks
		if ( status != PlaylistStatus.SAVING  &&  loader != null  &&  ( loader.isRunning()  ||  loader.isPending() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null  &&  ( expander.isRunning()  ||  expander.isPending() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.LOAD".equals( action ) )
			{
				// load action
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME" );
				// Without this extra, a playlist older than 86,400,000 ms (24 hours) counts as
				// stale.
				long maxAgeInMillis = intent.getLongExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				// bad data? return
				if ( filename == null  ||  "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				// good data? load playlist
				else
				{
					Playlist loadedPlaylist = loadPlaylist( filename, maxAgeInMillis );

					// if cancelled, report the cancellation
					if ( cancelled  ||  ( loader != null  &&  loader.isCancelled() )  ||  ( expander != null  &&  expander.isCancelled() ) )
					{
						// Any of the three cancel signals takes precedence over the load result,
						// even when a playlist came back.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( loadedPlaylist == null )
					{
						Intent outIntent = new Intent();
						outIntent.setAction( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						outIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the loader reported failure without an
						// exception.
						outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name() );
						outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast( outIntent );
					}
					else
					{
						if ( loadedPlaylist != null )
						{
							// broadcast the playlist loaded message
							Intent outIntent = new Intent();
							outIntent.setAction( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							outIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// set the currently loaded playlist
							currentPlaylist = loadedPlaylist;

							// set extra data
							outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename );
							outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id );

							// broadcast it
							broadcastManager.sendBroadcast( outIntent );
						}
					}
				}
			}
			else if ( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.EXPAND".equals( action ) )
			{
				// expand action
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion always starts from the static current playlist. The intent supplies
				// only resource array ids, the save filename and the save flag.
				Playlist sourcePlaylist = currentPlaylist;

				if ( sourcePlaylist != null )
				{
					Playlist expandedPlaylist = null;

					// extra data
					String playlistId = sourcePlaylist.id;
					int filesResourceId = intent.getIntExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResourceId = intent.getIntExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResourceId = intent.getIntExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResourceId = intent.getIntExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME" );
					// An empty filename turns saving off. A null filename leaves the choice to the
					// extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					// if cancelled, don't expand
					if ( cancelled )
					{
						// The early return skips all result handling below, so no expander is
						// built.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}

					// non-null data? expand playlist with the track data from the resource arrays
					else if ( sourcePlaylist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// combine data from multiple arrays
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.folder);
							if ( expander != null )
							{
								// The expander is already in its field at this point, so a cancel
								// can reach it during expand. Resource ids default to 0 when their
								// extra is missing.
								String[] files = resources.getStringArray( filesResourceId );
								String[] titles = resources.getStringArray( titlesResourceId );
								String[] descriptions = resources.getStringArray( descriptionsResourceId );
								String[] trackTypes = resources.getStringArray( trackTypesResourceId );

								// copy the source playlist's properties
								expander.category = sourcePlaylist.category;
								expander.title = sourcePlaylist.title;
								expander.description = sourcePlaylist.description;
								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// if the expander was cancelled, report the cancellation
					if ( expander != null  &&  expander.isCancelled() )
					{
						// Checked first, so a cancelled expansion is reported even if build
						// returned a playlist.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						// The audio service receives the playlist before the broadcast goes out.
						// Saving comes last, so its SAVED or ERROR_SAVING status replaces
						// EXPANDED.
						setStatus( PlaylistStatus.EXPANDED );

						// hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded( expandedPlaylist );

						// broadcast the playlist expanded message
						if ( expandedPlaylist != null )
						{
							Intent outIntent = new Intent();
							outIntent.setAction( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							outIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// set the currently loaded playlist
							currentPlaylist = expandedPlaylist;

							// set extra data
							outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

							// broadcast it
							broadcastManager.sendBroadcast( outIntent );
						}
						if ( saveAfterExpanding )
						{
							// save it
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.SAVE".equals( action ) )
			{
				// save action
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current. If that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// cancel action handled in onStartCommand
			}
		}
	}

	
//
// private methods
//

	private Playlist loadPlaylist( String filename, long maxAgeInMillis )
	{
		// Assigned to the field before loading, so a cancel that arrives mid-load can reach it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( loader != null )
		{
			PlaylistStatus status;
			try
			{
				// The clock is read before the load, so the age compares the file timestamp with
				// the start of the request.
				long currentTime = System.currentTimeMillis();
				loader.load( this, filename );
				if ( ! loader.isCancelled()  &&  ! loader.hasFailed() )
				{
					long ageInMillis = currentTime - loader.timestamp;
					// Example with the default limit: a timestamp one hour old gives 3,600,000,
					// which is fresh; 25 hours gives 90,000,000, which exceeds 86,400,000, so
					// STALE. A negative age (a timestamp ahead of the clock) is also stale, and a
					// limit of 0 skips the test.
					if ( maxAgeInMillis > 0  &&  ( ageInMillis < 0  ||  ageInMillis > maxAgeInMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );

					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded( playlist );
				}
				else if ( ! loader.isCancelled() )
				{
					// failed without an exception
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				// A cancelled load returns null without changing status, and onHandleIntent then
				// reports CANCELLED_LOADING.
				return playlist;
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus( status );
		}
		// Reached only after an exception, and the playlist is then always null.
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Stays false unless save returns without throwing, so every other path, including a null
		// playlist or an empty filename, falls through to ERROR_SAVING.
		boolean saved = false;
		if ( playlist != null && filename != null  &&  ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Uses the loader field, so onDestroy sees a saving loader together with SAVING status
			// and leaves it running.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );

					// broadcast the playlist saved message
					setStatus( PlaylistStatus.SAVED );
					saved = true;
					Intent intent = new Intent();
					intent.setAction( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( intent );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		if ( ! saved )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}

	}

	/**
	 * commit writes synchronously, so the stored status is already updated before any broadcast
	 * that follows.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null )
			{
				String valueName = "STATUS";
				String value = status.name();
				editor.putString( valueName, value );
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must set the failing status first. Filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent outIntent = new Intent();
		outIntent.setAction( "com.dalroren.radio.al.alam.Radio265008.PlaylistManager.broadcast.ERROR" );
		outIntent.addCategory( Intent.CATEGORY_DEFAULT );
		outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			outIntent.putExtra( "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( outIntent );
	}

	
}
