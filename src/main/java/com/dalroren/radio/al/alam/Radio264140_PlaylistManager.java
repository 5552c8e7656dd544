/*
 * Runs playlist load, expand and save requests as an IntentService, so queued intents are handled
 * one at a time on a single worker thread. Each step records a PlaylistStatus both in a field and
 * in shared preferences, which lets the static status checks report progress to any component that
 * holds a context. Results go out as local broadcasts. The loaded or expanded playlist is kept in
 * a static field that EXPAND, SAVE and getCurrentPlaylist read. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, by flagging the running loader or expander.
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

public class Radio264140_PlaylistManager extends IntentService
{
	/**
	 * Process-wide: replaced after a successful load or expand, or by setCurrentPlaylist, and used
	 * as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander in use are kept so that cancellation from another thread can reach
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Radio264140_PlaylistManager()
	{
		super("Radio264140_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.LOAD", null, context, Radio264140_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled, and
	 * records the matching status. The current time is taken before the load, so the time the load
	 * takes does not count toward the age. Example: with maxAgeMillis 86400000, a timestamp
	 * 90000000 ms old gives STALE, and a timestamp in the future gives a negative age, also STALE;
	 * with maxAgeMillis 0 any timestamp is accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;

		try
		{

			loader = new Playlist.PlaylistLoader();

			if (loader != null)
			{
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load matches neither branch, so the status stays LOADING until
				// onHandleIntent turns it into CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException enf)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none is stored. A stored string
	 * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalroren.radio.al.alam.Radio264140.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Gives "com.dalroren.radio.al.alam.Radio264140.PlaylistManager.", which starts every action
	 * and broadcast string in this class.
	 */
	public static String getActionPrefix()
	{
		return "com.dalroren.radio.al.alam" + ".Radio" + "264140" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264140.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. Filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);

		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);

		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running. Loads that are running or pending are marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the action string. Each branch first sets LOADING, EXPANDING or SAVING so that
	 * the static checks see the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// The default, 86400000 ms, is one day. createLoadIntent always supplies 0
				// instead.
				long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// This is checked after the load returns, so a CANCEL that arrives mid-load
				// reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();

						// Sent for STALE, NOT_FOUND and ERROR_LOADING outcomes, carrying the
						// status that loadPlaylist recorded.
						broadcast.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}

			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;
				// Without a current playlist, expansion ends in ERROR_EXPANDING.
				Playlist source = currentPlaylist;

				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = source.id;
				int fileNamesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// True only when the extra asks for it and the filename is not empty. A null
				// filename still passes here, and savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);

					return;
				}
				else
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(source.id, source.folder);

						if (expander != null)
						{
							String[] files = res.getStringArray(fileNamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = source.author;
							expander.description = source.description;
							expander.image = source.image;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so a later SAVE or EXPAND works on the
							// expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			}

			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs before the intent is queued, so a CANCEL reaches the active loader or expander without
	 * waiting behind the current onHandleIntent call.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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

			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
