/*
 * Runs playlist loading, expansion and saving as queued background work on the service's worker
 * thread. Each step records its PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. Each
 * outcome goes out as a local broadcast, and the error broadcasts carry that status name. The
 * loaded or expanded playlist is kept in a static field shared with callers, and expand and save
 * read from it, so a load must succeed first. Cancel requests take effect in onStartCommand on the
 * main thread, flagging the running loader or expander.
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

public class Radio264818_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service; set after a successful load or expand, or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by a cancel request and read on the worker thread after loading
	 * or expanding, hence volatile; no method of this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy may mark it cancelled from
	 * another thread while it is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value persisted by setStatus; the broadcasts take their EXTRA_STATUS from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTIONPREFIX = "com.dalroren.radio.al.alam.Radio264818.PlaylistManager.";
	
	// extras use a prefix without the "Radio264818." part
	private static final String EXTRAPREFIX = "com.dalroren.radio.al.alam.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	
	static final String STATE_STATUS = "STATUS";
	
	static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	
	/**
	 * The preference file name is the action prefix without its trailing dot, i.e.
	 * "com.dalroren.radio.al.alam.Radio264818.PlaylistManager".
	 */
	static final String SHAREDPREFERENCES = ACTIONPREFIX.substring(0, ACTIONPREFIX.length()-1);
	
	public Radio264818_PlaylistManager()
	{
		super("Radio264818_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264818_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet;
	 * a stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHAREDPREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_STATUS))
		{
			final String statusName = prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status is left as the caller set it; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The start time is taken before loading, so age is measured from when the request
				// began, not from when loading finished.
				final long then = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load falls through here and returns null; onHandleIntent detects the
				// cancellation afterwards and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() == false &&
					playlistLoader.hasFailed() == false)
				{
					final long timeSincePlaylistDownloaded = (then - playlistLoader.timestamp);
					
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before then, the
					// age exceeds the limit, so the status is STALE and null is returned. A
					// negative age, from a timestamp later than then, also counts as stale.
					if (maxAgeMilliSecs > 0 &&
						(timeSincePlaylistDownloaded < 0 || timeSincePlaylistDownloaded > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so any component can
	 * call them statically.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the save can finish; the expander is cancelled
		// whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename, in which case it broadcasts
	 * PLAYLIST_SAVED and returns early. Bad arguments or an IOException fall through to
	 * ERROR_SAVING and an error broadcast that carries the filename, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persists with commit(), which writes synchronously, so a readStatus call right after this
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus value)
	{
		status = value;
		final SharedPreferences prefs = getSharedPreferences(SHAREDPREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Takes EXTRA_STATUS from the current status, so setStatus must run first to tell receivers
	 * which failure occurred; a null filename or id is simply left out.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				
				if (filename != null &&
					!"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading and wins even if a playlist was obtained,
				// so a cancelled request never sends PLAYLIST_LOADED.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static current playlist is replaced before the broadcast goes out,
						// so receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(outIntent);
					}
				}
				else
				{
					// Sent when loading gave no playlist without being cancelled; EXTRA_STATUS
					// says why, e.g. STALE or NOT_FOUND.
					final Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(outIntent);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist, so it needs a prior
				// successful load or a call to setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is kept for the error broadcasts on the paths below.
				final String playlistId = playlist.id;
				
				Playlist expandedPlaylist = null;
				
				// All four array ids must be supplied: the default 0 is not a valid resource id,
				// and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the !"".equals test, so with the flag set savePlaylist is
				// still called and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (!cancelled)
				{
					if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the source playlist's id and folder, and its
							// title, author and description are copied over before expanding.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.title = playlist.title;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				// onStartCommand or onDestroy may cancel the expander while expand runs; that is
				// only checked once expand returns.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					// AudioService gets the expanded playlist first; then the static current
					// playlist is replaced and the broadcast sent; saving comes last.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				
				// Reached when no expanded playlist was produced.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (ACTION_SAVE.equals(action))
			{
				// The status is set to SAVING here and again inside savePlaylist; a null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				return;
			}
			
			if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Unlike onHandleIntent, this runs on the main thread, so a cancel reaches a load or
			// expand already in progress instead of waiting in the queue behind it. The worker
			// reads the flags set here once the loader or expander returns.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
