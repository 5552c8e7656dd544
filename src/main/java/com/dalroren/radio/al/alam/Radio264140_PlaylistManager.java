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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Each status change is also stored
 * in shared preferences, so the static helpers can read it without a service instance.
 */
public class Radio264140_PlaylistManager extends IntentService
{
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Radio264140_PlaylistManager()
	{
		super("Radio264140_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.LOAD", null, context, Radio264140_PlaylistManager.class);

		i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;

		try
		{

			loader = new Playlist.PlaylistLoader();

			if (loader != null)
			{
				// The time is taken before the read, so a slow read does not add to the computed
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// A timestamp in the future (negative age) also counts as stale. With maxAge
					// 86400000 and a file 90000000 ms old, the result is STALE and null.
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
	 * The stored value must be a PlaylistStatus constant name, because valueOf accepts nothing
	 * else. Without a stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.dalroren.radio.al.alam.Radio264140.PlaylistManager", MODE_PRIVATE);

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
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Only a successful write sends PLAYLIST_SAVED.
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

					Intent i = new Intent();

					i.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);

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
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalroren.radio.al.alam.Radio264140.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();

			if (e != null)
			{
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the current status name. Filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();

		i.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus ps = readStatus(c);

		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus ps = readStatus(c);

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
		// A loader that is saving is left running, so the write is not cut short.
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
				// The one-day default (86400000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist p = loadPlaylist(filename, maxAge);

				// These flags may be set on the main thread by onStartCommand while this runs,
				// which is why the fields are volatile.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (p != null)
					{
						if (p != null)
						{
							Intent i = new Intent();

							i.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = p;
							i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						Intent i = new Intent();

						i.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
				}
			}

			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist e = null;
				// Expansion works on whatever playlist is current. It needs an earlier load or
				// setCurrentPlaylist.
				Playlist p = currentPlaylist;

				if (p == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = p.id;
				// Each id must name a string array resource. 0 is only the value used when the
				// extra is missing.
				int fileNamesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);

					return;
				}
				else
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(p.id, p.folder);

						if (expander != null)
						{
							String[] files = res.getStringArray(fileNamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.author = p.author;
							expander.description = p.description;
							expander.image = p.image;
							e = expander.expand(files, titles, descriptions, trackTypes).build();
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
					if (e != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(e);

						if (e != null)
						{
							Intent i = new Intent();

							i.setAction("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = e;
							i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.PLAYLIST_ID", e.id);
							broadcaster.sendBroadcast(i);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(e, filename);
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
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME"));
			}

			else if ("com.dalroren.radio.al.alam.Radio264140.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job already in
	 * onHandleIntent. cancelled is never reset, so this instance reports later jobs as cancelled.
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

		return super.onStartCommand(intent, flags, startId);
	}
}
