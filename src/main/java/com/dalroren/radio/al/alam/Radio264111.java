/*
 * Shows one radio station's track list in a RecyclerView, with play, pause and stop controls that
 * drive a bound AudioService, and context-menu actions for track info, sharing, downloads and
 * setting a track as a ringtone, notification or alarm sound. The playlist is built straight from
 * resource arrays or, when it is expandable, requested from Radio264111_PlaylistManager through
 * LOAD, EXPAND and SAVE intents whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and a one-second progressUpdater poll. onStart binds the service and registers the
 * receivers, and onStop undoes both, so the receivers only run while the activity is started. The
 * playlist, audioService and the pending ringtone and track-info fields are shared by the
 * callbacks, dialogs and permission flows.
 */
package com.dalroren.radio.al.alam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so each of those events lands in a method of this activity.
 */
public class Radio264111 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Obtained in onCreate. The receivers are registered and unregistered through it, so they only
	 * see broadcasts sent inside this process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives the audio service's state, position, now-playing, track and error broadcasts and
	 * mirrors them in the controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service may be playing a playlist from another screen. Its broadcasts are then
			// dropped, so that playback never changes these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not the exact name of a
				// PlaybackState constant, so the service must send the enum name.
				switch (Enum.valueOf(AudioService.PlaybackState.class, state))
				{
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before the
						// position is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// A pause may have left the time label hidden halfway through a blink.
						// Stopping the timer alone would leave it invisible, so it is forced
						// visible.
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// statusText holds the last title passed to setTrackTitle. It is blanked
						// unless it already shows the no_track text, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi rewrites the time label and restarts the one-second
						// progress poll. The pause button is then shown.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// While paused, the blink timer toggles the time label. Each Playing,
						// Stopped and Preparing branch stops it again.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					// During preparation the pause button is already shown (true is passed) and
					// the position is reset to zero before the track starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Rows draw per-track state, so the whole list is redrawn after any state change.
				// recyclerView is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				// The time label is updated whether or not a seek bar exists. The position extra
				// falls back to 0 when it is absent.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text becomes the no_track string. Otherwise, if the service
				// is stopped and the title already shows something other than no_track, the new
				// text is replaced by an empty title.
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else
			if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// The error text takes the place of the track title. A broadcast without a message
				// leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files that exist and
	 * with what the service is playing. It runs off the main thread and reports whether any record
	 * changed. The activity field must be set before execute, because every read goes through it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean>
	{
		Radio264111 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean hasUpdates = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both flags are read once per run. When downloads are not allowed, connected is
				// false and every item flagged as cached is unflagged, because the checks below
				// require connected.
				boolean connected = NetworkState.isDownloadAllowed();
				boolean wifi = NetworkState.isWifi();
				if (activity.audioService != null)
				{
					// The service's current item is only relevant when it is playing this
					// playlist. Otherwise the items are compared against AudioItem.empty(), and
					// isCurrentItem is computed against that.
					boolean isCurrentContext = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentContext ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Checked before each item, so the cancel(true) issued in onStop ends the
						// loop at the next item.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isAvailable(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// Example: an item flagged cached whose file is missing from the
								// cache folder is unflagged, and hasUpdates becomes true so the
								// list is redrawn.
								if (cacheItem.cached)
								{
									// If this file isn't really cached, then mark it as not cached
									if (!(connected && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.markCached(key, false);
										hasUpdates = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If this file is actually cached, then mark it as such
									if (connected && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.markCached(key, true);
									}
									else
									{
										// Otherwise just mark it as having no cache status
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									hasUpdates = true;
								}
								// itemState comes from the cacheItem fetched above. Only on Wi-Fi
								// is a QUEUED item queued again, and only if it is downloadable
								// and not a live stream. An item still marked PLAYING or STREAMING
								// that is not the service's current item is reset to STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;
								if (wifi && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Attempt to download it again since it is still queued
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else
								if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
									(!isCurrentContext || !isCurrentItem))
								{
									// Reset it back to stopped state, if it isn't supposed to be playing/streaming
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									hasUpdates = true;
								}
							}
							// The current item gets the service's playback status
							if (isCurrentContext && isCurrentItem)
							{
								// This runs even when the cache service holds no record for the
								// key, because it sits outside the isAvailable check. The current
								// item is marked STREAMING or PLAYING from the service, or PAUSED.
								// A stopped service leaves it untouched.
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(key, activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									hasUpdates = true;
								}
								else
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									hasUpdates = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service bound, only the flags are checked against the files.
					// No item gets a playback status.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.isAvailable(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached)
								{
									// If this file isn't really cached, then mark it as not cached
									if (!(connected && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.markCached(key, false);
										hasUpdates = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If this file is actually cached, then mark it as such
									if (connected && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.markCached(key, true);
									}
									else
									{
										// Otherwise just mark it as having no cache status
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									hasUpdates = true;
								}
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is handed to onPostExecute. It is false when there is no playlist or
			// cache service, or when nothing changed.
			return new Boolean(hasUpdates);
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Boolean hasUpdates)
		{
			// Runs on the main thread. A cancelled task or a run with no changes skips the redraw.
			if (!isCancelled() && hasUpdates)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the shown one, a
	 * missing saved list triggers expansion, and expansion errors end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list. It is true when the service has no playlist yet or holds the same
				// one.
				boolean currentPlaylistServiceRunning = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat is carried over from the old list on every load. Shuffle comes from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio264111_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The manager's list becomes the shown list and keeps the modes taken above.
					// syncServicePlaylist carries over the service's current track, setupAdapter
					// rebinds the rows, and savePlaylist writes the result back to
					// Radio264111_playlist.json.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();

					if (currentPlaylistServiceRunning)
					{
						// Every call in this class that hands a playlist to the service also sets
						// playerType to 3.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Update our play/pause/stop UI as well as the track title and time display labels
					refreshPlaybackUi();
					// A paused track on this list resumes blinking after the reload, as it does in
					// onServiceConnected.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays. That
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here, because the
				// EXPAND request already asks the manager to save after expanding. The refresh
				// spinner is stopped even when no playlist came back.
				boolean currentPlaylistServiceRunning = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio264111_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					if (currentPlaylistServiceRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else
			if ("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Enum.valueOf needs the exact PlaylistStatus name. Only ERROR_EXPANDING needs
				// handling here, because expandPlaylist showed the spinner. Load and save errors
				// change nothing on screen.
				String errorType = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (errorType != null)
				{
					PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, errorType);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping its current track if it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The comparison is with the playlist field, not with newPlaylist. When the
				// service's list is a different playlist altogether, the method returns without
				// handing newPlaylist to the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Example: if the service's index is -1, or points at an item other than the
					// one playing, the playing item is searched for in newPlaylist, first by item
					// and then by uri. An index that is still invalid is not applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list. savePlaybackState
				// later writes it to preferences.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A remote item gets " " plus its uri appended. An item without a
	 * title uses its uri alone. The result is inserted into the listening_to string, with an empty
	 * path for a null item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String path = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder sb = new StringBuilder(title);
					sb.append(" (");
					if (hasArtist)
					{
						sb.append(artist);
						if (hasAlbum)
						{
							sb.append(", ").append(album);
						}
						if (hasYear)
						{
							sb.append(", ").append(year);
						}
					}
					else
					if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
						{
							sb.append(", ").append(year);
						}
					}
					else
					if (hasYear)
					{
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}
				path = title;
				if (item.isRemote())
				{
					path = (title.length() > 0 ? title + " " : title) + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					path = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, path);
	}

	/**
	 * Stores the requested ringtone type (context-menu group 1 to 3) and row index, then asks the
	 * user to open the system write-settings screen. That screen's result returns to
	 * onActivityResult under request code MAX_RESULT.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The same listener serves both buttons. Any button other than OK drops the
				// pending request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package uri makes the settings screen open on this app's own
							// write-settings entry.
							intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, MAX_RESULT);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showDialogMessage(message, onPositiveButtonClick, onCancelListener);
	}

	/**
	 * A single listener is attached to both OK and Cancel and tells them apart by the which
	 * argument. Dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showDialogMessage(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	//----------------------------------------------------------------------------------------------

	private static final int MAX_RESULT = 50;

	/**
	 * Each receiver field is null while unregistered. onStart registers only when the field is
	 * null, and onStop unregisters it and sets it back to null, so registrations never stack up.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop. Nothing in this class starts it.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Inflated in onCreateDialog for AUDIO_INFO_DIALOG and filled in onPrepareDialog.
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the info dialog. It is saved and restored across
	 * recreation, reset to 0 for newly fetched info, and applied by a post after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings hold what the info dialog shows. setStreamTrackInfo or the onTrackInfo
	 * callback fill them, and they are saved in onSaveInstanceState so a recreated dialog shows
	 * the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(TRACK_INFO_DIALOG) and saved
	 * as the GettingTrackInfo parcelable. onCreate counts a restored item as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the value the last failed live-stream lookup reported to onError. isNewHtml skips a
	 * stream whose uri equals it, and a successful lookup clears it. It is kept across recreation
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from the track resources in onCreate or restored from the bundle. It chooses the
	 * manager-based load path, and only then does onStop save the list and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. setupAdapter or
	 * onServiceConnected consumes it once, whichever runs with a bound service first.
	 */
	private boolean autoPlayOnStart;
	private boolean showShareAction = true;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
	 * playlists and restored from the bundle.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	/**
	 * The list shown in the rows. onServiceConnected may replace it with the service's own
	 * instance of the same playlist, so shuffle, repeat and index changes then affect both.
	 */
	private Playlist playlist;
	/**
	 * Passed to StationNames.getName to build a share text when no track text is available.
	 */
	int stationId = -1;

	private TrackInfoLoader pendingCacheTask;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Ringtone request in progress: a context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * a row index. -1 in either means none. Every outcome of the settings or permission flow
	 * resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText and compared against the
	 * no_track string in the receiver.
	 */
	private String statusText;

	/**
	 * Created once and reused by showToast, which swaps the text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * Starting colors that applyToolbarColors, called at the end of onCreate, replaces with the
	 * theme or swatch contrast color.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccent = -536870913;
	private int toolbarSwatch;

	private static boolean enabled = true;
	/**
	 * Shared by all instances. isParentReachable asks it about the material theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * audioServiceBound is true from onServiceConnected until onStop or a disconnect.
	 * serviceBinding is true from bindService until onStop. Together they keep onStart and
	 * playTrack from binding twice while a connection is still pending.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Gate both the context menu entries added in onCreateItemContextMenu and their handlers in
	 * onContextItemSelected. Only sharing is on by default.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved as StartProgressWhenActionReady across recreation.
	 */
	private boolean refreshProgressShown;
	private MenuItem refreshMenuItem;

	/**
	 * Both views are looked up lazily. onStop clears seekBar so the next start finds it again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. -1
	 * means none, and it is reset once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects to the playback service and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes through the binder's serviceReference. The checks below allow
			// audioService to be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// The controls are refreshed before the playlist is reconciled, so they show the
			// service's state as soon as it connects.
			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this screen's list without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The service already holds this playlist, so its instance is adopted. Both
					// then share one current index and one set of modes, and the adapter is
					// rebound to it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit AutoPlayTrack index from the launching intent takes precedence over
				// starting at track 0. Both flags are cleared so a rebind does not restart
				// playback. As in setupAdapter, a track starts only while the service is stopped,
				// or is paused on another playlist.
				boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
				if (autoPlayOnStart)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// A file is selected and the cache records are then requested from
			// Radio264111_cache.dat, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264111_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropped because a lookup tied to the lost cache service cannot finish.
			pendingCacheTask = null;
		}
	};

	/**
	 * Each tick sets the label from blinkVisible and then flips it. Example: blinkVisible starts
	 * false, so the first tick hides the label and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service's position once and reschedules itself every 1000 ms, but only while the
	 * service reports playing, so the poll ends by itself after a pause or stop. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						// When a seek bar exists, the poll is posted on it. Otherwise it is posted
						// on the time label, and onStop removes it from both views.
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// localBroadcastManager is set here, before onStart registers any receiver with it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264111_activity_title);
		// The controls layout is put into the stub before play, pause and stop are looked up,
		// because those buttons live in radio_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated controls keep the ids from their own layout. Play,
			// pause, stop and the time label are found by those ids.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// On a new instance the buttons are null, so each is found by id and wired to onClick
		// here.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Later code uses recyclerView without a null check, so audio_main must contain
		// R.id.recycler. The fixed-size flag tells RecyclerView that item changes do not alter its
		// own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;
		// A recreated activity restores the info-dialog content, the title and the refresh flags.
		// gettingTrackInfo is true when the info dialog was showing or a lookup was still pending.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack is only honoured on a fresh launch, so a rotation does not start the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Example: a launch from a notification, or any recreation, leaves autoPlayOnStart false,
		// so playback is not disturbed.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is already loading or expanding, no new request is sent. Its broadcast
		// will deliver the playlist.
		if (!Radio264111_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264111_track_types,
				R.array.Radio264111_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// maxAge 86400000 ms is 24 hours. It is 0 when the info dialog was showing or a
				// lookup was pending.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays. It uses the same path and id as expandPlaylist, so isSamePlaylist
				// matches a playlist the service got from either path.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264111/radio_playlist_1041433_437239_264111";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264111_track_files,
					R.array.Radio264111_track_titles, R.array.Radio264111_track_descriptions,
					R.array.Radio264111_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh instance recomputes the flags here. A recreated one keeps the
				// values restored from the bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264111_track_types,
					R.array.Radio264111_track_files);
			}
			if (Radio264111_PlaylistManager.isExpanding(this))
			{
				// An expansion already under way gets its spinner back. The request is replayed
				// once the menu exists.
				startRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 means no swatch contrast yet, so the controls take the theme's text color.
		applyToolbarColors(-1);
	}

	/**
	 * The menu item id carries the row position and the group selects the action: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. Menu.NONE is 0, so Menu.NONE + n is
	 * group n. onContextItemSelected switches on these groups.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item gets a generic header and no info entry, but the other enabled
				// entries are still added for that position.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones only where telephony is available
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264111");
	}

	private String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * The cache service turns the stored file name into a path. The result is false when the
	 * service is unbound or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports no
		// phone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the refresh item does not exist yet, refreshProgressShown stays true so
	 * onCreateOptionsMenu calls this again. Once the item is expanded, the flag is cleared.
	 */
	private void startRefreshProgress()
	{
		refreshProgressShown = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * Does nothing unless the service is bound and holds this playlist. The title is only
	 * rewritten when trackTitleView is null, which is the case after playTrack or onStop cleared
	 * it.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingCurrentPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							// Any pending poll is removed before a new one is posted, so repeated
							// refreshes never run two polls at once.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, in any playback state. Most service
	 * broadcasts and controls check it first.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible. Pause shows only while playing and while the
		// service holds this playlist.
		boolean isPlaylistPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String positionStr)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(positionStr);
		}
	}

	private void setTrackTitle(String title)
	{
		// The title is recorded even when the view is missing, so onSaveInstanceState can still
		// save it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Found lazily by setTrackTitle. playTrack and onStop set it to null so the title is rewritten
	 * from the service.
	 */
	private TextView trackTitleView;

	private void savePlaylist()
	{
		// The list is handed over through the manager's static setCurrentPlaylist before the
		// service starts. It is written to Radio264111_playlist.json, the same file loadPlaylist
		// reads.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.SAVE", null, this,
			Radio264111_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264111_playlist.json");
		Radio264111_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * An empty playlist with this activity's path and id is registered first. The manager
	 * then fills it from the resource arrays and saves it under the same file name. The
	 * application context keeps the request from referencing this activity.
	 */
	private void expandPlaylist()
	{
		// The constructor takes the application context rather than the activity.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio264111_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio264111/radio_playlist_1041433_437239_264111";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// This local list is empty and only seeds the manager. The playlist field changes when
		// PLAYLIST_EXPANDED arrives.
		Playlist playlist = expander.build();

		Radio264111_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio264111_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio264111_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio264111_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio264111_track_types);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264111_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		startRefreshProgress();
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once. Later calls only swap its playlist, so the list keeps its
		// adapter instance.
		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter;
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264111);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			// Scrolls back to the row that savePlaybackState stored under listIndex, or row 0 when
			// none was stored.
			int pos = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
		// Auto-play needs a bound service. If the service is not bound yet, onServiceConnected
		// performs the same check, and both clear the flags after one use.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			if (autoPlayOnStart)
			{
				boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before the item lookup, so it changes even when the
			// adapter has no item at that position.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play intent carries the row index. If the service is not bound yet, the same
			// intent is used to bind it, and the controls refresh on connect.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so refreshPlaybackUi writes the new track's now-playing text.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The checks run in this order: external storage mounted, a playlist, a valid index, not a
	 * live stream, and telephony for the ringtone type. Only then does SetRingtoneService receive
	 * the item, the playlist folder and the type. type must be a RingtoneManager TYPE constant,
	 * because getRingtoneTypeName throws for any other value.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
	    // Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
	    // display names. The menu group 3 reaches here as TYPE_ALARM, which is 4.
	    switch (type)
		{
	        case RingtoneManager.TYPE_RINGTONE:
	            return getString(R.string.ringtone);
	        case RingtoneManager.TYPE_NOTIFICATION:
	            return getString(R.string.notification_sound);
	        case RingtoneManager.TYPE_ALARM:
	            return getString(R.string.alarm_sound);
	        default:
	            throw new IllegalArgumentException("Invalid type: " + type);
	    }
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager may reject a saved list older than maxAge milliseconds. The result comes
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.action.LOAD",
			null, this, Radio264111_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264111_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The lookup is over, so the pending references are cleared at once. The dialog work is
		// posted to the main thread.
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a new one. Scroll is reset for the new content.
					removeDialog(TRACK_INFO_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// The identity check against StreamInfo.empty() treats the empty instance as no data.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// With a song on air, the title becomes "Title", a blank line, then the song. Without
			// one, it is the item title alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Example block: an online or offline line, current and unique listeners, peak,
			// maximum and bitrate, each on its own line.
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those rows are hidden in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String html)
	{
		// False for a null uri and for the uri whose lookup failed last.
		return (html != null && !html.equals(lastBadHtml));
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int contrast)
	{
		// -1 means no swatch. The music controls then keep their background, but the contrast
		// color is still applied.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(contrast);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void applyToolbarColors(int contrast)
	{
		// With contrast -1, the text color comes from the toolbar theme. If no toolbar theme is
		// set, toolbarColor keeps its previous value.
		if (contrast == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			toolbarColor = contrast;
		}
		toolbarAccent = toolbarColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			// The accent falls back to toolbarColor when no toolbar theme is set.
			toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
		}

		// Play, pause and stop are tinted with SRC_IN, so the icon keeps its shape and takes the
		// color. These local lookups leave the cached view fields untouched.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(toolbarColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(toolbarColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264111_activity_title);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches on the clicked view's id. Ids not listed are ignored.
		if (view != null)
		{
			int resId = view.getId();
			switch (resId)
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current index, or 0 when there is no playlist. The
						// index is not checked against the adapter.
						intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264111");
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// With the service on this playlist, the service moves to the previous track.
					// Otherwise only the list's current index moves and the rows are redrawn, and
					// nothing plays.
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// The toggle is based on the saved mode from getPlaylistMode, not on the
					// list's field.
					boolean isShuffling = (getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL);
					if (isShuffling)
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or null
					// mode counts as OFF.
					switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen's request code is handled. Other results go to the
		// superclass alone.
		switch (requestCode)
		{
			case MAX_RESULT:
				// The permission is checked again on return. If it was granted and a request is
				// pending, the storage check follows. Otherwise the request is dropped.
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context-menu group that checkStoragePermissionAndSet passed in.
		// Groups 1 to 3 map to RingtoneManager types, and any other code goes to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Every result clears the pending request, including a denial or an unrelated request
		// code.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	private void checkStoragePermissionAndSet(int type, int index)
	{
		// Stored first, because the rationale dialog's OK button uses pendingRingtoneType as the
		// permission request code.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		String permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED)
		{
			// If Android advises showing a rationale, the explanation comes first and the request
			// follows only after OK. Otherwise permission is requested directly, with the group as
			// the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString))
			{
				DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264111.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showDialogMessage(message, onPositiveButtonClick, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio264111.this, new String[]{permissionString}, type);
			}
		}
		else
		{
			// Permission is already granted, so the group maps straight to a RingtoneManager type.
			// An unknown group does nothing.
			switch (type)
			{
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the managed dialogs. AUDIO_INFO_DIALOG inflates the info layout once and keeps it
		// in trackInfoView. TRACK_INFO_DIALOG is an indeterminate progress dialog shown during a
		// lookup.
		switch (id)
		{
			case AUDIO_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// OK and cancel both end the info display, so onSaveInstanceState
							// stops saving its scroll position.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case TRACK_INFO_DIALOG:
				{
					ProgressDialog d = new ProgressDialog(this);
					d.setMessage(getString(R.string.getting_track_info));
					d.setIndeterminate(true);
					d.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the lookup and removes the
							// dialog, so the next lookup gets a new one.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(TRACK_INFO_DIALOG);
							}
						}
					});
					return d;
				}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog. The info dialog is filled from the trackInfo fields, and the
		// progress dialog starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case AUDIO_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title shows the track_has_no_title string instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading, line and text when the value is empty.
					// Example: stream info sets artist, album and year to "", so only title,
					// stream details and description are shown.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted because the view has not been laid out yet
								// when the dialog is prepared.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_DIALOG:
				{
					// Live streams use StreamInfoTask unless that uri failed last time, in which
					// case the dialog shows with empty stream info. Other items read file
					// metadata.
					final AudioItem item = pendingItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							if (isNewHtml(item.uri))
							{
								final StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener()
								{
									@Override
									public void onStreamInfo(StreamInfo info)
									{
										// A success clears the failure recorded in onError.
										if (info != StreamInfo.empty())
											lastBadHtml = null;
										showTrackInfo(item, info);
									}

									@Override
									public void onError(String html, int position)
									{
										// A failed stream lookup records its value so isNewHtml
										// skips that stream next time.
										lastBadHtml = html;
									}
								};
								pendingItem = item;
								// The task is kept in pendingTask so cancelling the progress
								// dialog or destroying the activity can stop it.
								StreamInfoTask task = new StreamInfoTask(callback);
								pendingTask = task;
								task.execute(item.uri);
							}
							else
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						}
						else
						{
							final TrackInfoListener callback = new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									// A null info only removes the progress dialog and shows
									// nothing. Otherwise the file's artist, album and year fill
									// the dialog.
									removeDialog(TRACK_INFO_DIALOG);
									pendingTask = null;
									pendingItem = null;
									if (info != null)
									{
										trackInfoTitle = item.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(AUDIO_INFO_DIALOG);
									}
								}
							};
							pendingItem = item;
							// Assets are opened from the playlist folder. Example: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3". With no folder the uri is used
							// as it is.
							if (item.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(callback);
								pendingTask = task;
								try
								{
									String uri = item.uri;
									String folder = playlist != null ? playlist.folder : null;
									String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
									task.execute(getAssets().openFd(path));
								}
								catch (IOException e)
								{
									// Opening the asset failed, so the lookup is abandoned. The
									// progress dialog is removed on the main thread, and debug
									// builds show a toast.
									e.printStackTrace();
									pendingTask = null;
									pendingItem = null;
									if (mainHandler != null)
									{
										mainHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(TRACK_INFO_DIALOG);
												if (BuildConfig.DEBUG)
												{
													Toast.makeText(Radio264111.this, "Unable to get info for asset: " + item.uri, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								}
							}
							else
							{
								RemoteInfoTask task = new RemoteInfoTask(callback);
								pendingTask = task;
								task.execute(item.uri);
							}
						}
					}
					else
					{
						// Without an item there is nothing to fetch, so the progress dialog is
						// removed.
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is on, the share action always shows in the bar with its icon. Otherwise it
		// is removed.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible. A spinner requested before the
		// menu existed is replayed now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getPreferences2()
	{
		// Shuffle and repeat live in this named file. The list scroll position uses the activity's
		// own getPreferences file instead.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, then saves it as
	 * PLAYLIST_MODE. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences preferences = getPreferences2();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		// A saved mode wins. Without one, the mode comes from the activity's list, then from the
		// service, then defaults to SEQUENTIAL. valueOf throws for a stored name that is not a
		// ShuffleMode constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			mode = playlist != null ? playlist.shuffleMode :
				audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on the service and on the activity's list, then saves it as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int resId = item.getItemId();
		boolean handled = false;
		// The shuffle options leave handled false, so the superclass also sees them and its result
		// is returned. The repeat options count as handled only when a playlist exists.
		switch (resId)
		{
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the expansion replaces
				// the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264111");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				{
					String shareText = "";
					// Example: the service is on a remote track with now-playing text "Song",
					// which gives the listening_to text for "Song", a space, and the track uri.
					// With no track, the list's current item is used, then the station name.
					if (audioService != null && audioService.hasTrack())
					{
						String currentText = audioService.getNowPlayingText();
						if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, currentText);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}
							shareText = shareText + currentItem.uri;
						}
					}
					else
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (shareText.length() == 0)
					{
						String stationName = StationNames.getName(this, stationId);
						shareText = getString(R.string.listening_to, stationName);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int resId = item.getItemId();
		// The item id is the row position. An id of -1 goes straight to the superclass.
		if (resId != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
					playTrack(resId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264111");
					break;
				case 19:
					// Deletes the cached file, directly through the bound cache service or by a
					// DELETE intent when it is not bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(resId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(resId);
						// Live streams and items that cannot be downloaded are skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(resId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The download finishes by firing autoPlayIntent, which starts
							// AudioService on this row with the playlist id and a PendingIntent
							// that reloads Radio264111_playlist.json. Each PendingIntent gets its
							// own RequestCodes.next() code, so the two stay separate.
							int pendingIntentId = RequestCodes.next();
							Playlist pl = playlist;
							String title = audioItem.title;
							// Intent that starts playback once the download has completed
							Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", resId);
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (pl != null)
							{
								intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", pl.id);
							}
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264111_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							Intent loadIntent = Radio264111_PlaylistManager.createLoadIntent(this, "Radio264111_playlist.json");
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
							if (autoPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264111");
							}
							else
							{
								// No PendingIntent was created, so the download is not started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(resId);
							if (audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled)
					{
						// Without write-settings access, the settings screen is requested first
						// and onActivityResult continues the flow. With it, the storage permission
						// is checked next.
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(1, resId);
						}
						else
						{
							requestWriteSettingsPermission(1, resId);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(2, resId);
						}
						else
						{
							requestWriteSettingsPermission(2, resId);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(3, resId);
						}
						else
						{
							requestWriteSettingsPermission(3, resId);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						// Only the track the service is currently on is stopped. Its saved
						// progress in the cache is then reset to 0, and for any other track only
						// the progress is reset.
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId));
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(resId), 0);
							}
							updated = true;
						}
						else
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(resId), 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						// Stop and pause act only on the service's current track of this playlist.
						// For any other row the event ends up returning true without doing
						// anything.
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId));
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId));
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(resId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(resId);
						if (audioItem == null)
						{
							break;
						}
						// Live streams and files both open the progress dialog. onPrepareDialog
						// then chooses the lookup by item type.
						boolean needsMetadata = audioItem.type.isLiveStream();
						if (needsMetadata)
						{
							pendingItem = audioItem;
							showDialog(TRACK_INFO_DIALOG);
						}
						else
						{
							pendingItem = audioItem;
							showDialog(TRACK_INFO_DIALOG);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group listed above reports the event as handled, even when it did nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys here match the ones onCreate reads back.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The guard prevents a second bind while an earlier one is still pending. The START intent
		// carries player type 3.
		if (!audioServiceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// The three receivers are registered only if their field is null. onStop unregisters
			// each and clears the field.
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls in case the service is already bound.
		refreshPlaybackUi();
	}

	// When the activity stops, save the current playlist.
	@Override
	protected void onStop()
	{
		// The list is saved only for expandable playlists and only while the manager is neither
		// saving nor expanding, so a pending write is not overlapped.
		super.onStop();
		if (playlistExpandable)
		{
			if (!Radio264111_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (audioServiceBound)
		{
			unbindService(playbackConnection);
			audioServiceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();
		// The poll may be posted on either view, so it is removed from both.
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Cleared so the next start looks the views up again and rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is, as listIndex for
			// setupAdapter. It also stores the list's player state and current index.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed after a restart. An expanded list is expanded
		// again, and a saved one is reloaded if under 24 hours old.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264111_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Set by playbackConnection and cleared in onDestroy. It stays set after
	 * onServiceDisconnected.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Ids for showDialog, removeDialog and the onCreateDialog and onPrepareDialog switches.
	 */
	private static final int AUDIO_INFO_DIALOG = 2;
	private static final int TRACK_INFO_DIALOG = 3;

	@Override
	protected void onDestroy()
	{
		// A running info lookup is cancelled so it does not report to a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
		// result is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
}
