/*
 * Runs playlist jobs for the radio app as an IntentService, one queued intent at a time on a
 * worker thread: LOAD reads a playlist file, EXPAND builds a fuller playlist from string-array
 * resources, and SAVE writes the current playlist. Each step goes through setStatus, which keeps
 * the status in a field and also commits it to SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts, and
 * loads and expansions are also passed to AudioService. The loaded or expanded playlist is kept in
 * a static field, so EXPAND and SAVE need a playlist loaded or set first. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks.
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

public class Radio264125_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; set by successful LOAD and EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	public Radio264125_PlaylistManager() {
		super("Radio264125_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets the 24-hour default in onHandleIntent.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent res = new Intent("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.LOAD", null, context, Radio264125_PlaylistManager.class);
		res.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		res.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return res;
	}

	/**
	 * Returns a playlist only when the load finished uncancelled and was fresh; otherwise it
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load
	 * returns null and leaves the status as it was. Example: with maxAge 86,400,000 and a file
	 * timestamp 25 hours old, age is 90,000,000, which is larger than maxAge, so the result is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist res = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				long fromDate = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged, normally LOADING;
				// a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Age is measured from when this load started. A timestamp in the future gives
					// a negative age, which is also treated as stale when maxAge is positive.
					long age = fromDate - playlistFile.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						res = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return res;
	}

	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264125.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264125.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				res = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return res;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without any I/O. Otherwise
	 * the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is updated first, then the value is persisted with commit(), which writes
	 * synchronously. This way readStatus in another component sees the new state as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.Radio264125.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so every caller calls setStatus first to say which
	 * failure happened.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean res = false;

		res = readStatus(context) == PlaylistStatus.EXPANDING;
		
		return res;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean res = false;
		
		PlaylistStatus status = readStatus(context);
		res = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return res;
	}

	static boolean isSaving(ContextWrapper context)
	{
		boolean res = false;
		
		PlaylistStatus status = readStatus(context);
		res = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return res;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so no handler can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not marked cancelled while a save is in progress. A running or pending
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String actionName = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.LOAD".equals(actionName))
			{
				// Persisted before anything else, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent has no
				// max-age extra.
				long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Any of the three cancellation signals overrides whatever loadPlaylist
					// reported and replaces it with CANCELLED_LOADING.
					if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(expander != null && expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast is sent, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFilename);
								broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.EXPAND".equals(actionName))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist. Without one, the error broadcast
				// carries no playlist id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistID = playlist.id;
					// All four array IDs must be supplied. A missing extra gives 0, which names no
					// resource, and getStringArray then throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false. If saving
					// is requested, savePlaylist then rejects the null filename with ERROR_SAVING.
					boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point stops the job before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								// Copies the source playlist's description, author and image so
								// the expanded playlist keeps them.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.image = playlist.image;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand wins even if build still returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,  playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// EXPANDED before the status moves to SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.SAVE".equals(actionName))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.CANCEL".equals(actionName))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL reaches a job the worker
		// is still busy with. It flags the loader and expander that the worker polls, then calls
		// stopSelf, which leads to onDestroy.
		if (intent != null && "com.dalroren.radio.al.alam.Radio264125.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
