/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist from string-array resources, and saves it back. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, where the static query
 * methods can read it from other components. It then reports the result through
 * LocalBroadcastManager. The static currentPlaylist carries the playlist from a load or an expand
 * to later expand and save requests. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Radio264137_PlaylistManager extends IntentService
{	
	private static final String ACTION_LOAD = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.dalroren.radio.al.alam.Radio264137.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";
	
	/**
	 * It is shared by every instance and caller in the process. It is set after a successful load
	 * or expand and read by EXPAND and SAVE, so an expand needs a prior load or a
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist currentPlaylist) { Radio264137_PlaylistManager.currentPlaylist = currentPlaylist; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are kept in fields so onStartCommand and onDestroy can reach the job now running;
	 * savePlaylist replaces loader with one that writes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager mBroadcastManager;

	private volatile boolean cancelled;

	public Radio264137_PlaylistManager()
	{
		super("Radio264137_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader doing a save is left alone, so the write is not marked cancelled; a loading
		// loader and any active expander are stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes queued intents one at a time and
			// would not reach this one until the running job ends.
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is never cleared in this instance, so any later LOAD or EXPAND handled
				// by the same instance ends as cancelled.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	static Intent createLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcast;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins even over a loaded
					// playlist, which is then dropped without becoming current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees it.
							Radio264137_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is copied to a local so the whole expansion works on one playlist
				// even if currentPlaylist is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each id must name a string-array resource, because getStringArray throws for
					// an id that does not, including the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// rejects the null and reports ERROR_SAVING; only an empty name skips saving.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander is stored in the field before expand runs, so a CANCEL
							// arriving during expansion can call cancel on it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// A cancel during expand is reported as CANCELLED_EXPANDING, and whatever
					// build returned is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the playlist becomes current and before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264137_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs within the same intent, so its SAVED or error broadcast
						// always follows the EXPANDED one.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error carries neither a filename nor an id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is not found, is stale, fails, or the loader ends early. A failure
	 * sets ERROR_LOADING; when the loader ends early status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The loader is kept in the field so a CANCEL or onDestroy can mark it cancelled while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try
		{
			// The time is read before loading, so time spent reading the file does not add to the
			// computed age.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long age = (nowMillis - loader.timestamp);
			// Example: with the one-day default and a timestamp two hours back, age is 7,200,000
			// ms, which is within 86,400,000, so the result is FRESH. A timestamp ahead of now
			// gives a negative age and STALE, unless maxAgeMillis is 0 or less.
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
			{
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else
				setStatus(PlaylistStatus.STALE);
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// yield NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a new loader that does the writing. Because status is now
		// SAVING, onDestroy leaves this loader running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			mBroadcastManager.sendBroadcast(broadcast);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows the setStatus call.
				editor.putString(PLAYLIST_MANAGER_STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			if (prefs.contains(PLAYLIST_MANAGER_STATUS_PREF))
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error, so receivers can tell a cancel, a failed save
		// or a missing playlist apart even though they share one action.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * This string matches the start of every ACTION_ constant above, so receivers can filter these
	 * broadcasts by prefix; the extra keys do not share it.
	 */
	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.";
	}
}
