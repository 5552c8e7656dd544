/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. A load reads a file through
 * Playlist.PlaylistLoader. An expand builds a new playlist from the current one plus four
 * string-array resources. A save writes a playlist back through a loader. The last loaded or
 * expanded playlist sits in a static field that later expand and save requests read, so those need
 * an earlier successful load or setCurrentPlaylist. Status changes are also persisted to private
 * SharedPreferences so the static isLoading, isExpanding and isSaving checks can read them from
 * other components, while a CANCEL intent is acted on at once in onStartCommand.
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

public class Radio264119_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; within this class only a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while the worker thread is using them; savePlaylist also reuses loader for
	 * writing.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set from the main thread by a CANCEL intent and checked by the worker after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory mirror of the persisted status; broadcastError and the not-loaded broadcast read
	 * it for EXTRA_STATUS, so setStatus has to run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit; EXTRA_MAX_AGE_MILLISECS is
	 * private, so this builder is the only way outside code sets it.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio264119_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns null on cancel, abort, stale data, a missing file or an I/O error. On cancel,
	 * status stays as the caller left it; an abort sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
	{
		// create loader instance
		loader = new Playlist.PlaylistLoader();
		// loader could not be instantiated
		if ( loader == null )
			return null;
		Playlist playlist = null;
		try
		{
			// now is taken before load so the time spent reading does not count toward the age.
			// Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age 90000000,
			// above the limit, so the result is null with STALE; a timestamp later than now gives
			// a negative age and is also stale.
			final long now = System.currentTimeMillis();
			loader.load( this, filename );
			// cancelled or aborted
			if ( loader.hasFailed() )
				setStatus( PlaylistStatus.ERROR_LOADING );
			// On cancel the status stays LOADING here; onHandleIntent then sees
			// loader.isCancelled() and sets CANCELLED_LOADING.
			if ( loader.isCancelled() || loader.hasFailed() )
				return playlist;
			if ( maxAgeMillisecs > 0 ) // maxAgeMillisecs <= 0 -> unlimited
			{
				final long age = now - loader.timestamp;
				if ( age < 0 || age > maxAgeMillisecs )
				{
					setStatus( PlaylistStatus.STALE );
					return null;
				}
			}
			playlist = loader.getPlaylist( this );
			setStatus( PlaylistStatus.FRESH );
			// AudioService receives the playlist before onHandleIntent stores it in
			// currentPlaylist and sends the loaded broadcast.
			AudioService.onPlaylistLoaded( playlist );
		}
		catch ( FileNotFoundException e )
		{
			// A missing file is reported as NOT_FOUND instead of ERROR_LOADING;
			// FileNotFoundException is a subclass of IOException, so this catch has to stay before
			// the next one.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Reads the status setStatus persisted and falls back to UNKNOWN when the key is absent; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( "com.dalroren.radio.al.alam.Radio264119.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPrefs != null && sharedPrefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading( final ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( final ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( final ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	public Radio264119_PlaylistManager()
	{
		super( "Radio264119_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts reach only receivers registered inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Cancels in-flight work when the service is destroyed; the loader is left alone while SAVING
	 * because savePlaylist reuses the loader field for writing.
	 */
	@Override
	public void onDestroy()
	{
		// cancel any running task
		if ( status != PlaylistStatus.SAVING && null != loader && ( loader.isPending() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( null != expander && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// Cancel is handled here on the main thread because onHandleIntent would only reach it
		// after the queued work finished; the intent still goes to super below and is queued, and
		// onHandleIntent then ignores it.
		if ( null != intent && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			// task got cancelled
			cancelled = true;
			// cancel any running task
			if ( null != loader )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( null != expander )
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * IntentService passes intents to this method one at a time, so load, expand and save never
	 * overlap within the service.
	 */
	@Override
	/**
	 * Always called from a worker thread
	 */
	protected void onHandleIntent( final Intent intent )
	{
		if ( null != intent )
		{
			final String action = intent.getAction();
			// action is load
			if ( ACTION_LOAD.equals( action ) )
			{
				// LOADING is written before the filename check so isLoading is true as soon as the
				// request starts; a missing max-age extra defaults to 86400000 ms, which is 24
				// hours.
				setStatus( PlaylistStatus.LOADING );
				// get filename extra
				final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
				// get max_age extra
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				// if playlistFilename is null, not present or empty, return
				if ( playlistFilename == null || "".equals( playlistFilename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFilename, null );
					return;
				}
				// try to load the playlist
				final Playlist playlist = loadPlaylist( playlistFilename, maxAge );
				// cancelled the task?
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					// This check runs after loadPlaylist and overrides the status it set, so a
					// cancel arriving during loading ends as CANCELLED_LOADING even when the file
					// was read.
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( playlistFilename, null );
					return;
				}
				// got a playlist?
				if ( null != playlist )
				{
					Intent localIntent = new Intent();
					localIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					localIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// currentPlaylist changes only on success, so a failed load keeps the previous
					// playlist for later expand and save requests.
					currentPlaylist = playlist;
					localIntent.putExtra( EXTRA_FILENAME, playlistFilename );
					localIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					// Broadcasts the Intent to receivers in this app.
					broadcastManager.sendBroadcast( localIntent );
				}
				else
				{
					Intent localIntent = new Intent();
					localIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					localIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra( EXTRA_STATUS, status.name() );
					localIntent.putExtra( EXTRA_FILENAME, playlistFilename );
					// Broadcasts the Intent to receivers in this app.
					broadcastManager.sendBroadcast( localIntent );
				}
			}
			// action is expand
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Copied to a local so a setCurrentPlaylist call cannot swap the source
				// mid-expand; with no current playlist the request ends as ERROR_EXPANDING with
				// neither filename nor id in the error broadcast.
				final Playlist sourcePlaylist = currentPlaylist;
				if ( null != sourcePlaylist )
				{
					final String playlistId = sourcePlaylist.id;
					// get files array resource id extra
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					// get titles array resource id extra
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					// get descriptions array resource id extra
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					// get track types array resource id extra
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					// get filename extra
					final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
					// get save after expand extra
					final boolean saveAfterExpand = ( !"".equals( playlistFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
					// A null filename passes the empty-string test in saveAfterExpand, so with the
					// save flag set savePlaylist later ends with ERROR_SAVING.
					Playlist expandedPlaylist = null;
					// cancelled?
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else if ( null != sourcePlaylist )
					{
						// get resources
						final Resources res = getResources();
						if ( null != res )
						{
							// create playlist expander instance
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.folder);
							// creation was successful?
							if ( null != expander )
							{
								// All four resource-id extras are expected to name string arrays;
								// an absent extra leaves its id at 0.
								final String[] fileArray = res.getStringArray( filesResId );
								final String[] titleArray = res.getStringArray( titlesResId );
								final String[] descrArray = res.getStringArray( descriptionsResId );
								final String[] trackTypesArray = res.getStringArray( trackTypesResId );
								// Author, description and image carry over from the source
								// playlist; expand takes the four arrays and build() yields the
								// new playlist.
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								expandedPlaylist = expander.expand( fileArray, titleArray, descrArray, trackTypesArray ).build();
							}
						}
					}
					// cancelled the task?
					if ( ( null != expander && expander.isCancelled() ) )
					{
						// A cancel during expand wins over any result: the built playlist is
						// dropped and currentPlaylist keeps the source.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					// got an expanded playlist?
					if ( null != expandedPlaylist )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is given the expanded playlist, and only then is
						// currentPlaylist replaced by the expanded one.
						AudioService.onPlaylistExpanded( expandedPlaylist );
						Intent localIntent = new Intent();
						localIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						localIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast( localIntent );
						// save after expanding?
						if ( saveAfterExpand )
							savePlaylist( expandedPlaylist, playlistFilename );
					}
					else
					{
						// Reached when resources were null or the expander produced no playlist;
						// playlistId lets receivers tie the error to its source.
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
			// action is save
			else if ( ACTION_SAVE.equals( action ) )
			{
				// SAVING is set before savePlaylist runs its checks, so isSaving is true from the
				// start of the request.
				setStatus( PlaylistStatus.SAVING );
				// Saves whichever playlist was last loaded, expanded or set, under the filename
				// extra.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			// action is cancel
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Writes playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED; a null
	 * playlist or a null or empty filename gives ERROR_SAVING without writing.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		// sanity checks
		if ( null == playlist || null == filename || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// sanity check
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null )
			return;
		try
		{
			// save
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			// Creates a new Intent to broadcast to the rest of the app
			Intent localIntent = new Intent();
			localIntent.setAction( BROADCAST_PLAYLIST_SAVED );
			localIntent.addCategory( Intent.CATEGORY_DEFAULT );
			// add extra data
			localIntent.putExtra( EXTRA_FILENAME, filename );
			// Broadcasts the Intent to receivers in this app.
			broadcastManager.sendBroadcast( localIntent );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Updates the field and persists the enum name under STATUS; commit() writes synchronously, so
	 * readStatus called elsewhere right afterwards sees the new value.
	 */
	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences( "com.dalroren.radio.al.alam.Radio264119.PlaylistManager", Context.MODE_PRIVATE );
		if ( sharedPrefs == null )
			return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if ( editor == null )
			return;
		editor.putString( "STATUS", status.name() );
		editor.commit();
	}

	/**
	 * Sends BROADCAST_ERROR with the current status; filename and id are added only when non-null,
	 * so receivers have to treat both as optional.
	 */
	private void broadcastError( final String playlistFilename, final String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( null != playlistFilename )
			broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
		if ( null != playlistId )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	// Intent constants
	final static String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.LOAD";
	final static String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String BROADCAST_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.EXPAND";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";
	final static String BROADCAST_ERROR = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.ERROR";
	final static String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.CANCEL";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared start of every ACTION_ and BROADCAST_ name above; the EXTRA_ names use a different
	 * prefix and do not begin with it.
	 */
	public static String getPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.";
	}

	/**
	 * Lets other code install a playlist for later expand and save requests without a load.
	 */
	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
