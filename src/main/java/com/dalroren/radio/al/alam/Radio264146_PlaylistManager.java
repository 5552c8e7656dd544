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
 * {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s asynchronously.
 * <p>
 * Following actions are available:
 * </p>
 * <ul>
 * <li><i>LOAD</i> to load a single file into a playlist.</li>
 * <li><i>SAVE</i> to save a playlist to a single file.</li>
 * <li><i>EXPAND</i> to expand the current playlist with the entries of string array resources.</li>
 * <li><i>CANCEL</i> to cancel one of the above running tasks.</li>
 * </ul>
 * <p>
 * This service handles one action at a time. Thus, if you start this service (even with different actions between each start), you will have to wait for
 * the current action to finish before next action starts.<br/>
 * To cancel one of the above actions before it finishes, just call this service with <i>CANCEL</i> action in the intent.
 * </p>
 * <p>
 * Local broadcast events:
 * </p>
 * <ul>
 * <li><i>PLAYLIST_LOADED: </i>when a file has been loaded into a playlist successfully. Includes the following extras: <i>PLAYLIST_ID</i> (String) and <i>FILENAME</i> (String).</li>
 * <li><i>PLAYLIST_NOT_LOADED: </i>when a file cannot be loaded. Includes the following extras: <i>STATUS</i> (String), and <i>FILENAME</i> (String). The status depends
 * on the root cause of the problem (see {@link PlaylistStatus}).</li>
 * <li><i>PLAYLIST_SAVED: </i>when a playlist has been saved successfully. Includes the following extras: <i>FILENAME</i> (String).</li>
 * <li><i>PLAYLIST_EXPANDED: </i>when a playlist has been expanded successfully. Includes the following extras: <i>PLAYLIST_ID</i> (String).</li>
 * <li><i>ERROR: </i>when an action fails or is cancelled (saving errors, cancelling loading, cancelling or failing expanding, etc.). This broadcast includes the following
 * extras: <i>STATUS</i> (String), <i>FILENAME</i> (String, if known) and <i>PLAYLIST_ID </i>(String, if known).</li>
 * </ul>
 */
public class Radio264146_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by the static accessors. It is replaced on the
	 * worker thread after a successful load or expand.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must stay volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the service.
	 */
	public Radio264146_PlaylistManager()
	{
		super("Radio264146_PlaylistManager");
	}

	/**
	 * @param context
	 *        The {@link ContextWrapper}.
	 * @return the {@link PlaylistStatus} stored in the shared preferences, or {@link PlaylistStatus#UNKNOWN UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot. setStatus must
		// build the same name, or the two will use different files.
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS")) readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}

	/**
	 * @param activity
	 *        The {@link ContextWrapper}.
	 * @return true if the stored status is expanding or false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper activity)
	{
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity
	 *        The {@link ContextWrapper}.
	 * @return true if the stored status is loading or expanding or false otherwise.
	 */
	static boolean isLoading(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param activity
	 *        The {@link ContextWrapper}.
	 * @return true if the stored status is saving or expanding or false otherwise.
	 */
	static boolean isSaving(final ContextWrapper activity)
	{
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String fileAccessUrl)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264146_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileAccessUrl);
		// A maximum age of 0 turns off the age check. Without this extra, onHandleIntent would use
		// a one-day default.
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Loads the playlist stored in {@code fileAccessUrl}.
	 * 
	 * @param fileAccessUrl
	 *        The file to load.
	 * @param maxAge
	 *        The maximum age in milliseconds of the stored playlist. If the value is 0 or less, then the age is not checked for this playlist.
	 * @return the {@link Playlist} or null on failure.
	 */
	private Playlist loadPlaylist(final String fileAccessUrl, final long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				final long startDate = System.currentTimeMillis();
				loader.load(this, fileAccessUrl);
				// When the loader is cancelled the status stays LOADING, when it fails it becomes
				// ERROR_LOADING, and null is returned. onHandleIntent then decides between a cancel
				// and a not-loaded report.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, a start of 10000 and a timestamp of 4000 give an age of 6000
					// ms. A negative age, where the timestamp is in the future, counts as stale
					// unless the check is turned off.
					final long ageMilliSecs = startDate - loader.timestamp;
					if (maxAge <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the PLAYLIST_LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264146.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param newPlaylist
	 *        The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves {@code currentPlaylist} to {@code fileAccessUrl}.
	 * 
	 * @param currentPlaylist
	 *        The playlist to save.
	 * @param fileAccessUrl
	 *        The file to save to.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String fileAccessUrl)
	{
		if (currentPlaylist != null && fileAccessUrl != null && !"".equals(fileAccessUrl))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) return;
			try
			{
				loader.save(this, fileAccessUrl);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileAccessUrl);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached when the playlist or file name is null or empty, or when saving threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileAccessUrl, null);
	}

	private void broadcastError(final String fileAccessUrl, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must call setStatus before this method.
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
		if (fileAccessUrl != null) broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileAccessUrl);
		if (playlistId != null) broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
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
		// A loader is not cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileAccessUrl = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours. This default applies only when the intent has no
				// MAX_AGE_MILLISECS extra.
				final long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileAccessUrl == null || "".equals(fileAccessUrl))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileAccessUrl, null);
				} else
				{
					final Playlist playlist = loadPlaylist(fileAccessUrl, maxAge);
					// The cancel check comes first. A load that finished after a cancel request is
					// reported as CANCELLED_LOADING, and currentPlaylist is kept.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileAccessUrl, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileAccessUrl);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", fileAccessUrl);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so that the whole expand works on one playlist, even if
				// currentPlaylist is replaced meanwhile.
				final Playlist basicPlaylist = Radio264146_PlaylistManager.currentPlaylist;
				if (basicPlaylist != null)
				{
					final String currentPlaylistId = basicPlaylist.id;
					// All four resource IDs are needed, because getStringArray throws
					// Resources.NotFoundException for the default ID 0.
					final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the file name is
					// not empty. A null name passes this check, but savePlaylist rejects it.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basicPlaylist.id);
						return;
					} else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.folder);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = basicPlaylist.author;
								expander.version = basicPlaylist.version;
								expander.description = basicPlaylist.description;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast. A failed save sends its own
						// ERROR broadcast.
						if (save) savePlaylist(expandedPlaylist, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileAccessUrl = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileAccessUrl);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles cancel requests when any action is in progress.<br/>
	 * Does not use {@link #onHandleIntent(Intent)}.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread while onHandleIntent may still be busy on the worker
		// thread, which is why cancelling happens here.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service triggers onDestroy, which also cancels any running loader or
			// expander.
			stopSelf();
		}
		// CANCEL intents are still passed to super, so they are queued and reach onHandleIntent,
		// which ignores them.
		return super.onStartCommand(intent, flags, startId);
	};

}
