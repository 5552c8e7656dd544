/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * step records a PlaylistStatus in the volatile field and in private shared preferences under
 * "STATUS", which lets other components poll readStatus, isLoading, isSaving and isExpanding. A
 * successful LOAD or EXPAND stores its playlist in a static field, and EXPAND and SAVE then work
 * on that stored playlist. CANCEL is handled in onStartCommand on the main thread: it flags the
 * service, the loader and the expander, and the worker checks those flags after loading or
 * expanding.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264549_PlaylistManager extends IntentService
{
	/**
	 * Last status passed to setStatus. broadcastError and PLAYLIST_NOT_LOADED report its name, and
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader for the current load or save. It is volatile because the main thread marks it
	 * cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches check it to report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio264549_PlaylistManager()
	{
		super("Radio264549_PlaylistManager");
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam.Radio264549.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets one day instead.
	 */
	static Intent loadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264549_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static, so it outlives a single service instance and callers can reach it through
	 * getLoadedPlaylist. Only LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and passed the age check.
	 * Otherwise it returns null, having set NOT_FOUND, ERROR_LOADING or STALE, or leaving LOADING
	 * in place when cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// Taken before the read, so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Returns null, setting ERROR_LOADING on a failure. onHandleIntent then reports either
			// the cancellation or PLAYLIST_NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// A positive maximum age rejects playlists that are too old or dated in the future
			final long maxAge = now - loader.timestamp;
			// Example with a one-day limit of 86400000: a timestamp 25 hours old gives maxAge
			// 90000000, which is over the limit, so the status is STALE.
			if (maxAgeMillisecs > 0 && (maxAge < 0 || maxAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (final FileNotFoundException fnfe)
		{
			// This catch comes before the one for its superclass IOException, so a missing file
			// gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last saved by setStatus, which stores a PlaylistStatus name that valueOf
	 * maps back. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences p = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264549.PlaylistManager", MODE_PRIVATE);

		if (p == null)
		{
			return status;
		}
		if (p.contains("STATUS"))
		{
			final String name = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * EXPANDING counts here and in isSaving, so an expand makes a caller see the service as both
	 * loading and saving.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The parameter hides the static field, so this saves whatever the caller passes in. A null
	 * playlist or an empty filename, or a failed write, gives ERROR_SAVING and an ERROR broadcast.
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist loadedPlaylist, final String filename)
	{
		if (loadedPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// onDestroy does not touch the loader while the status is SAVING, so destroying the
		// service does not mark a save as cancelled.
		loader = new Playlist.PlaylistLoader(loadedPlaylist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first, then persists with commit(). commit() blocks until the write is done,
	 * and that is done on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences p = getSharedPreferences("com.dalroren.radio.al.alam.Radio264549.PlaylistManager", MODE_PRIVATE);
		if (p == null)
		{
			return;
		}

		final SharedPreferences.Editor editor = p.edit();
		if (editor == null)
		{
			return;
		}

		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * The STATUS extra is always present, so receivers tell failure kinds apart by it. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onHandleIntent runs only after onCreate, so every broadcast helper finds this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Only the loader is spared during a save. A running or pending expander is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		// Only the four prefixed actions are recognised, and any other action is ignored.
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			// Set before the filename is checked, so isLoading reports true even for a request
			// that fails at once.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is missing. loadIntent passes 0, which disables
			// the check.
			final long maxAgeMillisecs = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loadPlaylist, so a cancel during loading beats its result and gives
			// CANCELLED_LOADING with an ERROR broadcast.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent brintent = new Intent();
					brintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					brintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver calling getLoadedPlaylist gets this
					// playlist.
					Radio264549_PlaylistManager.setLoadedPlaylist(playlist);
					brintent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					brintent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(brintent);
				}
				return;
			}
			// Reached when loadPlaylist returned null without a cancel. The STATUS extra carries
			// the reason, for example NOT_FOUND, STALE or ERROR_LOADING.
			final Intent brintent = new Intent();
			brintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			brintent.addCategory(Intent.CATEGORY_DEFAULT);
			brintent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
			brintent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(brintent);
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// With no stored playlist, EXPAND fails with ERROR_EXPANDING and an ERROR broadcast
			// that carries no ids.
			final Playlist original = Radio264549_PlaylistManager.getLoadedPlaylist();
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept in a local so later error broadcasts still name the original playlist.
			final String originalPlaylistId = original.id;

			// Each resource id defaults to 0 when its extra is absent.
			final int filesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
			// SAVE_AFTER_EXPANDING counts only when the filename is not empty. A missing filename
			// still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveToFile = !"".equals(filename)
					&& intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist newPlaylist = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(original.id, original.folder);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(typesResId);

						// Copied from the original onto the expander before expand and build run.
						expander.description = original.description;
						expander.author = original.author;
						expander.image = original.image;

						newPlaylist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}

			// A cancel that arrives during expansion is caught here and beats any playlist that
			// was built.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Runs before loadedPlaylist is replaced, and gets the expanded playlist.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null)
				{
					final Intent brintent = new Intent();
					brintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					brintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers and a later SAVE see the expanded
					// playlist.
					Radio264549_PlaylistManager.setLoadedPlaylist(newPlaylist);
					brintent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(brintent);
				}
				// Runs after EXPANDED is set and broadcast, so the status of the save then
				// overwrites EXPANDED.
				if (saveToFile)
				{
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			// SAVE writes the playlist held in loadedPlaylist. If there is none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist original = Radio264549_PlaylistManager.getLoadedPlaylist();

			final String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");

			savePlaylist(original, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the current job.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// The intent is still handed to super afterwards, and onHandleIntent ignores
				// CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
