/*
 * Shows one radio station's playlist as a scrolling list with play, pause and stop controls.
 * Playback runs through a bound AudioService, and cache state comes from AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or, when Playlist.isExpandable
 * says so, asks the Radio264230_PlaylistManager service to load or expand it. That result comes
 * back as a local broadcast: PlaylistManagerReceiver takes the manager's last playlist, hands it
 * to the service and attaches it to the list adapter. onStart binds the audio service and
 * registers the three local receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks and broadcasts reach the activity only between those two calls. AudioServiceReceiver
 * copies service state into the controls, title and elapsed time, and context menu choices, told
 * apart by group id, lead to track info dialogs, ringtone setting behind permission steps, sharing
 * and download commands.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio264230 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	int stationIndex = -1;

	private MenuItem refreshMenuItem;

	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
	 * checks it and expands the action view once the item is created. It is saved in the instance
	 * state so a pending progress display survives recreation.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * True only when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only
	 * while this is set and removes it otherwise.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. Both of that dialog's
	 * dismiss paths clear it. onCreate reads it to load the playlist with a zero max age instead
	 * of one day.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private TrackInfoLoader trackInfoLoader;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private Toast toast = null;

	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info text. It is captured in onSaveInstanceState only
	 * while the dialog shows, and re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * These trackInfo strings hold the text for the track info dialog. onTrackInfo or
	 * showTrackInfo fill them, and they are saved in the instance state so onPrepareDialog can
	 * refill a recreated dialog.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
	 * "GettingTrackInfo", and a restored non-null value makes onCreate treat track info as being
	 * displayed.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when its result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * isNewHtml compares live stream URIs with this value; a URI equal to it skips the network
	 * fetch and shows empty stream info. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Decided by Playlist.isExpandable over the track type and file arrays. When true, the
	 * playlist travels through the manager service and is saved on stop. When false, onCreate
	 * builds it directly from resources.
	 */
	private boolean playlistIsExpandable;

	/**
	 * True only on a first creation that was not launched from a notification. Whichever of
	 * setupPlaylistAdapter or onServiceConnected first sees both a playlist and a service consumes
	 * it once.
	 */
	private boolean autoPlayFirstTrack;

	private TextView timeTextView;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reconciles the activity's playlist with the one the service already holds. If the service
	 * already holds this playlist, the service's instance is adopted. If the service has no
	 * playlist or an empty one, ours is pushed to it. If it is busy with a different non-empty
	 * playlist, the service is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service. If that reference yields null,
			// audioService stays null and the null checks below skip all reconciliation.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			Radio264230.this.updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means the current index and player state
						// seen by the list are the ones the service changes during playback.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Example: the service starts fresh with an empty playlist, so it gets ours
					// and auto-play is turned off. Starting playback is left to the auto-play
					// checks below.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack from the launching intent wins over auto-playing the
				// first track. Both are cleared so that a later rebind does not start playback
				// again. As in setupPlaylistAdapter, auto-play starts only when the service is
				// stopped, or paused on a different playlist.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (autoPlayTrack >= 0)
				{
					if (mayPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					if (mayPlay) Radio264230.this.playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * Tracks the bound state. audioServiceBinding is raised when bindService is called and stays
	 * raised until onStop, so a second onStart before the connection arrives does not bind twice.
	 */
	private boolean audioServiceBound = false;

	private boolean audioServiceBinding = false;

	private AudioCacheService audioCacheService;

	private boolean audioCacheServiceBound;

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			audioCacheServiceBound = true;
			// Selects the shared cache file first, then asks for this activity's own cache file to
			// be loaded.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264230_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheServiceBound = false;
			// Losing the cache service also drops the track info loader.
			trackInfoLoader = null;
		}
	};

	// Toggles the elapsed time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies the current timeVisible and then flips it. Starting from false,
			// the first tick hides the time, the second shows it, and so on, which makes the text
			// blink while paused.
			if (timeTextView != null)
			{
				if (timeVisible)
				{
					timeTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeTextView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once, then re-posts itself after 1000 ms only while
	 * the service reports playing. The loop therefore ends by itself on pause or stop. It runs on
	 * the seek bar when one exists and on the time view otherwise, and onStop removes it from
	 * both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The time then reads
					// "0:00", and the seek bar is still given the raw value.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// setTimeText looks up the time view and caches it in timeTextView, so that
					// field is normally set by the time the loop is re-posted on it below.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeTextView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private int foregroundColor = -536870913;

	private int secondaryForegroundColor = -536870913;

	private int controlsBackgroundColor;

	private String statusText;

	/**
	 * Feature switches. Ringtone, notification and alarm sound are off, and track and action
	 * sharing are on. They decide which context menu entries are added and whether the matching
	 * handlers act.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean alarmSoundEnabled = false;

	private boolean shareTrackEnabled = true;

	private boolean shareActionEnabled = true;

	private boolean timeVisible = false;

	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
	 * creation; -1 means none. It takes priority over auto-playing the first track and is reset to
	 * -1 once used.
	 */
	private int autoPlayTrack = -1;

	private boolean retainingInstance;

	/**
	 * A ringtone request waiting on a permission dialog, the system settings screen or a runtime
	 * permission result. -1 in either field means nothing is pending, and every outcome of those
	 * flows resets both.
	 */
	private int pendingRequestType = -1;

	private int pendingItemIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView trackTitleTextView;
	
	/**
	 * Runs in the background to line up cache records with the files on disk and with what the
	 * service is playing. It returns a Boolean telling whether any record changed, and
	 * onPostExecute then refreshes the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		
		Radio264230 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean isModified = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When NetworkState.isWifi() is false, the file checks below are skipped and
				// isActuallyReady stays false. Cached entries are then unmarked, and DOWNLOADED
				// entries reset to NONE.
				boolean isExternalStorageWritable = NetworkState.isWifi();
				boolean isNetworkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, the comparison item for
					// isCurrentTrack is AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String cachedTrackId = item.uri;
						boolean isCurrentTrack = item.isSameAs(audioItem);
						if (activity.audioCacheService.isAvailable(cachedTrackId))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(cachedTrackId);
							// A record flagged cached whose file name is empty or whose file no
							// longer exists under getFilePath is unmarked.
							if (cacheItem.cached)
							{
								boolean isActuallyReady = false;

								if (isExternalStorageWritable)
								{
									isActuallyReady = activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (!isActuallyReady)
								{
									activity.audioCacheService.markCached(cachedTrackId, false);
									isModified = true;
								}
							}
							else
							{
								// A finished download not yet flagged cached is promoted when its
								// file exists and reset to NONE otherwise; either way the list
								// needs a refresh.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isActuallyReady = false;

									if (isExternalStorageWritable)
									{
										isActuallyReady = activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (isActuallyReady)
									{
										activity.audioCacheService.markCached(cachedTrackId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cachedTrackId, CacheItem.CacheState.NONE);
									}
									isModified = true;
								}								
							}

							// Reads the state from the cacheItem fetched above, before the writes
							// in this iteration.
							CacheItem.CacheState currentItemState = cacheItem.state;

							// Queued items are only handed to the download queue when downloads
							// are allowed, the item is downloadable and it is not a live stream.
							if (isNetworkAvailable && currentItemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable())
								{
									if (!item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
							}
							else if ((currentItemState == CacheItem.CacheState.PLAYING || currentItemState == CacheItem.CacheState.STREAMING)
								&& (!isActivePlaylist || !isCurrentTrack))
							{
								// A record still marked PLAYING or STREAMING that is not the
								// service's current track on this playlist is set to STOPPED.
								activity.audioCacheService.setItemStatus(cachedTrackId, CacheItem.CacheState.STOPPED);
								isModified = true;
							}
						}
						// The current track's record is written from the service's state:
						// streaming gives STREAMING, other playback gives PLAYING, and paused
						// gives PAUSED. This step runs even when isAvailable was false for that
						// URI.
						if (isActivePlaylist && isCurrentTrack)
						{
							CacheItem.CacheState cacheItemState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									cacheItemState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									cacheItemState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (activity.audioService.isPaused())
								{
									cacheItemState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Neither playing nor paused: the record is left unchanged and
									// the rest of this iteration is skipped.
									continue;
								}
							}
							activity.audioCacheService.setItemStatus(cachedTrackId, cacheItemState);
							isModified = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the file reconciliation runs; no playback
					// states are written.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String cachedTrackId = item.uri;
						if (activity.audioCacheService.isAvailable(cachedTrackId))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(cachedTrackId);
							if (cacheItem.cached)
							{
								boolean isActuallyReady = false;

								if (isExternalStorageWritable)
								{
									isActuallyReady = activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (isActuallyReady)
								{
									continue;
								}
								activity.audioCacheService.markCached(cachedTrackId, false);
								isModified = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isActuallyReady = false;

								if (isExternalStorageWritable)
								{
									isActuallyReady = activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (isActuallyReady)
								{
									activity.audioCacheService.markCached(cachedTrackId, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(cachedTrackId, CacheItem.CacheState.NONE);
								}
								isModified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService dbHelper = activity.audioCacheService;
			}
			return new Boolean(isModified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object taskResult)
		{
			Boolean isModified = (Boolean)taskResult;
			// A cancelled task does not touch the adapter even if it changed records.
			if (!isCancelled())
			{
				if (isModified)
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
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is bound and holds a playlist that
			// isSamePlaylist matches with this one.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name goes through PlaybackState.valueOf, which throws for a missing or
				// unknown name.
				String fromState = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
									
				switch (AudioService.PlaybackState.valueOf(fromState))
				{
					// Preparing shows the pause button, stops blinking, resets progress to zero
					// and shows the service's now-playing text.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeTextView != null)
						{
							blinkTimer.stop();
							timeTextView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeTextView != null)
						{
							blinkTimer.stop();
							timeTextView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
					{
						updatePlayButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					}
					case Stopped:
					{
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeTextView != null)
						{
							blinkTimer.stop();
							timeTextView.setVisibility(View.VISIBLE);
						}
						// On stop, any title other than the no-track text is blanked. For example,
						// a station title or an error message is cleared, but "no track" stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// After any state change the list is redrawn so rows reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0 and shows "0:00".
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked instead when
				// the service is stopped and the title does not already read no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
					statusText != null && !statusText.equals(getString(R.string.no_track)))  nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is excluded first, so this branch runs only for ERROR. A null
				// message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean actionLoaded = "com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (actionLoaded)
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. It is true when the service has no playlist or holds the same
				// one.
				boolean playOnSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A playlist coming from the manager keeps the current playlist's repeat mode and
				// takes the shuffle mode from getPlaylistMode.
				Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = Radio264230.this.getPlaylistMode();
				Playlist newPlaylist = Radio264230_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Order: the service gets the new list first, then the adapter, then
					// savePlaylist records it as the manager's last playlist and starts a save.
					Radio264230.this.syncServicePlaylist(playlist);
					Radio264230.this.setupPlaylistAdapter();
					Radio264230.this.savePlaylist();
					// Hands the new list to the service again when it was idle or on this
					// playlist.
					if (playOnSet)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					Radio264230.this.updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else
			{
				// The manager found nothing to load, so the playlist is expanded from resources
				// instead.
				if ("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					Radio264230.this.refreshPlaylist();
				}
				else if ("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					// Same handling as a load, but without a save request, since refreshPlaylist
					// asks the manager to save after expanding. It also ends the refresh progress
					// even when no playlist came back.
					boolean playOnSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
					Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode oldShuffleMode = 
						Radio264230.this.getPlaylistMode();
					Playlist newPlaylist = Radio264230_PlaylistManager.getLastPlaylist();
					if (newPlaylist != null)
					{
						playlist = newPlaylist;
						playlist.repeatMode = oldRepeatMode;
						playlist.shuffleMode = oldShuffleMode;
						Radio264230.this.syncServicePlaylist(playlist);
						Radio264230.this.setupPlaylistAdapter();
						if (playOnSet)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					Radio264230.this.hideRefreshAction();
				}
				else if (!"com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.ERROR".equals(action))
				{
					// The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
					// has an effect, ending the refresh progress.
					String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
					if (errorMessage != null)
					{
						PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorMessage);
						switch (errorStatus)
						{
							case ERROR_SAVING:
							case ERROR_LOADING:
								break;
							case ERROR_EXPANDING:
							{
								Radio264230.this.hideRefreshAction();
								break;
							}
							default:
								break;
						}
					}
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
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "A", empty artist, year
	 * "1999" gives "Song (A, 1999)", and a remote item then gets a space and its URI appended.
	 * With no title the URI alone is used. With no title or URI, or a null item, the listening_to
	 * string is formatted with an empty string.
	 */
	private String getListeningToText(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String albumName = item.album;
				String artistName = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					itemTitle += " (";
					if (hasAlbum)
					{
						itemTitle += albumName;
						if (hasArtist)
						{
							itemTitle = itemTitle + ", " + artistName;
						}
						if (hasYear)
						{
							itemTitle = itemTitle + ", " + trackYear;
						}
					}
					else if (hasArtist)
					{
						itemTitle += artistName;
						if (hasYear)
						{
							itemTitle = itemTitle + ", " + trackYear;
						}
					}
					else if (hasYear)
					{
						itemTitle += trackYear;
					}
					itemTitle += ")";
				}
				if (item.isRemote())
				{
					if (itemTitle.length() > 0) itemTitle += " ";
					itemTitle += item.uri;
				}
				itemText += itemTitle;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				itemText += item.uri;
			}
		}
		return getString(R.string.listening_to, itemText);
	}
	
	/**
	 * Applies the toolbar colours to the control icons and texts.
	 */
	private void applyToolbarTheme(int color)
	{
		// -1 means take the text colour of the toolbar theme; if no toolbar theme is set,
		// foregroundColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			foregroundColor = color;
		}
		// The secondary colour falls back to the foreground colour and becomes the theme's accent
		// colour when a toolbar theme exists.
		secondaryForegroundColor = foregroundColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryForegroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), foregroundColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(foregroundColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(foregroundColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A background of -1 leaves the controls' background as it is, while the foreground colour is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(color);
	}

	/**
	 * The share item is forced onto the action bar with its icon when sharing is on, and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled)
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
		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean success = super.onPrepareOptionsMenu(menu);
		return success;
	}

	/**
	 * Shuffle items leave handled false, so after setting the mode the superclass also receives
	 * them and its result is returned. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track: 
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: 
			{
				handled = true;
				// Saves the scroll position and playback state before asking the manager to
				// rebuild the list.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264230");
				break;
			}
			case R.id.shuffle_mode_on: 
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off: 
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.repeat_mode_all: 
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: 
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: 
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// The share text comes from the service's now-playing text plus the current remote
			// URI, or else from the playlist's current item. It falls back to the station name.
			// Example: now-playing "X" on a remote item gives the listening_to text for "X", a
			// space, then the URI.
			case R.id.share: 
			{
				handled = true;
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = getListeningToText(audioItem);
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				break;
			}
			// Sends the service its stop action as a start command rather than calling it
			// directly.
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			default:
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264230_activity_title);
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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

	/**
	 * Reachability is decided by the shared parentChecker for the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The if statement spans the whole if/else below. If writing settings is now allowed, a
		// pending request moves on to the storage permission check; otherwise it is dropped. The
		// superclass is called for every request code.
		if (requestCode == 50)
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingItemIndex != -1) checkRingtonePermission(pendingRequestType, pendingItemIndex); 
			}
			else
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Codes 1 to 3 are the request types that checkRingtonePermission passes to
	 * requestPermissions. A grant resumes setRingtone with the matching ringtone type for the
	 * stored item.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// An empty result array, as after an interrupted request, counts as denied.
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Every result, granted or not and whatever its code, clears the pending request.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Sets up the controls and list, restores saved state, then obtains the playlist either at
	 * once or through the manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio264230_activity_title);
		// The controls come from a ViewStub filled with the radio_controls layout.
		// setInflatedId(NO_ID) lets the inflated view keep the ids from that layout, which the
		// button lookups below depend on.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedStub = viewStub.inflate();
			if (inflatedStub == null) viewStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		// The layout must contain the recycler view; a null result would fail on the next line.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean displayingTrackInfo = false;
		// Restores dialog, title and refresh-progress state. A restored status text is pushed
		// straight into the title view.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) displayingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Taken only on a fresh creation, so a rotation does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a normal launch gives true, while a launch from the notification or a
		// recreation gives false, so playback is not started again.
		autoPlayFirstTrack = savedInstanceState == null && !fromNotification;
		if (!Radio264230_PlaylistManager.isLoading(this))
		{
			// Decides expandability only when the manager is not already loading.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264230_track_types, R.array.Radio264230_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Loads the saved playlist file with a max age of 86400000 ms, one day. The max
				// age is 0 when track info is being shown or fetched.
				loadPlaylist(showingTrackInfo || displayingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// Non-expandable: the playlist is built here from the resource arrays, with the
				// stored shuffle mode, repeat off and the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264230/radio_playlist_1041433_437239_264230";
				expander = expander.fromResources(this, R.array.Radio264230_track_files, R.array.Radio264230_track_titles, R.array.Radio264230_track_descriptions, R.array.Radio264230_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy, so the playlist will arrive by broadcast. Expandability
			// is worked out again only on a fresh start, and the refresh progress is shown if the
			// manager is expanding.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264230_track_types, R.array.Radio264230_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio264230_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// "window" is the window service name, used to record the display rotation at creation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	/**
	 * Reads the player type, binds the audio service, and registers the three local receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			// The START action and PLAYER_TYPE 3 travel with the bind request. BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop nulls them after
		// unregistering, so repeated starts never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Before the connection arrives audioService is usually null, so this does nothing until
		// onServiceConnected repeats it.
		updatePlaybackUi();
	}

	/**
	 * Returning to an expandable playlist checks the manager's status. EXPANDED triggers a fresh
	 * expand, and SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio264230_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the list scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving.
		if (playlistIsExpandable && !Radio264230_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		if (timeTextView != null) timeTextView.removeCallbacks(progressUpdater);
		// Clearing the cached title view makes updatePlaybackUi set the now-playing text again
		// after the next bind. Clearing seekBar forces a fresh lookup.
		trackTitleTextView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to load this activity's playlist file; maxAge is passed in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.action.LOAD", null, this, Radio264230_PlaylistManager.class);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264230_playlist.json");
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.action.SAVE", null, this, Radio264230_PlaylistManager.class);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264230_playlist.json");
		// The manager saves whatever its last playlist is, so this one is registered before the
		// save is started.
		Radio264230_PlaylistManager.setLastPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The result comes back as PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist()
	{
		Intent playlistIntent = new Intent("com.dalroren.radio.al.alam.Radio264230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264230_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264230/radio_playlist_1041433_437239_264230";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The manager's last playlist is set to a shell holding only the path, modes and id before
		// expansion starts.
		Radio264230_PlaylistManager.setLastPlaylist(expander.build());
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264230_track_files);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264230_track_titles);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264230_track_descriptions);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264230_track_types);
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264230_playlist.json");
		playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshAction();
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service's playlist equals the current one, only the player state is
				// copied. If it is a different playlist altogether, nothing is handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its item still matches the service's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by URI. Example: the stored index points at another item, and
					// the current item now sits at 5 in the new list, so 5 is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Refreshes the controls only when the service holds this playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleTextView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeTextView != null)
					{
						// Removing first keeps a single progress loop, so updates stay one per
						// second instead of doubling on each call.
						timeTextView.removeCallbacks(progressUpdater);
						timeTextView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while the service plays this playlist; in every other case the
	 * play button shows.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingThisPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, with the player state name and
	 * current track, in the activity's own preferences. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) return;
		int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (scrollPos == -1) scrollPos = 0;	
		SharedPreferences prefs = Radio264230.this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", scrollPos);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preference file, while list position and track
	 * are kept in the activity's own preferences.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf, which throws on an unknown name. With nothing
	 * stored, the mode comes from the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, stores it, and shows the
	 * optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The service receives the repeat mode through its setter, the local playlist directly, and
	 * the choice is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Looks the view up lazily and caches it until onStop clears related references.
	 */
	private TextView getTimeTextView() {
		if (timeTextView == null) {
			timeTextView = (TextView) findViewById(R.id.time_current);
		}
		return timeTextView;
	}

	private void setTimeText(String text) {
		TextView timeView = getTimeTextView();
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private TextView getTrackTitleTextView()
	{
		if (trackTitleTextView == null)
		{
			trackTitleTextView = (TextView)findViewById(R.id.track_title);
		}
		return trackTitleTextView;
	}

	/**
	 * statusText is kept even when there is no title view, so it can be saved and restored.
	 */
	private void setTrackTitle(String trackTitle)
	{	    
		statusText = trackTitle;
		TextView trackTitleView = getTrackTitleTextView();
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Attaches the playlist to the list, restores the saved scroll row, then runs the one-shot
	 * auto-play.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264230));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// The saved row is stored by savePlaybackState; 0 when nothing is stored.
		SharedPreferences prefs = Radio264230.this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int prefsValue = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(prefsValue);
			}
		}
		// Without a service, auto-play waits for onServiceConnected. Example: autoPlayTrack 2 with
		// the service stopped plays track 2; with the service paused on this same playlist it does
		// not play, but both flags are still cleared.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirstTrack) return;
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}
	
	/**
	 * The group id carries the action and the item id carries the list position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedTrack = playlist.getItem(position);
			if (selectedTrack == null)
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			else
			{
				menu.setHeaderTitle(selectedTrack.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			// The ringtone entry also needs a device that can make calls.
			if (ringtoneEnabled && hasCellularPhone())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264230");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateItemContextMenu. Id -1 is left to the
		// superclass.
		int requestId = item.getItemId();
		if (requestId == -1) return super.onContextItemSelected(item);
		AudioItem selectedTrack = null;
		int groupId = item.getGroupId();
		// Track info consumes the selection even when there is no playlist or item.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				selectedTrack = playlist.getItem(requestId);
				if (selectedTrack != null)
				{
					selectedTrack.type.isLiveStream();
					trackInfoItem = selectedTrack;
					// Shows the progress dialog; onPrepareDialog for id 3 starts the actual fetch.
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Writing system settings is needed first; after that, checkRingtonePermission
					// covers storage.
					if (canWriteSettings()) checkRingtonePermission(1, requestId);
					else requestWriteSettingsPermission(1, requestId);
				}
				break;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings()) checkRingtonePermission(2, requestId);
					else requestWriteSettingsPermission(2, requestId);
				}
				break;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings()) checkRingtonePermission(3, requestId);
					else requestWriteSettingsPermission(3, requestId);
				}
				break;
			}
			case 4:
			{
				if (shareTrackEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						selectedTrack = playlist.getItem(requestId);
						if (selectedTrack != null)
						{
							String shareText = getListeningToText(selectedTrack);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 15:
			case 14:
			{
				playTrack(requestId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264230");
				break;
			}
			case 17:
			{
				// Stop and pause act only on the service's current track of this playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			// Downloads the track and plays it when done. A PLAY intent is wrapped in a
			// PendingIntent for the cache service, together with a reload intent for the manager
			// so the service can rebuild the playlist by id.
			case 11:
			{
				if (playlist != null)
				{
					selectedTrack = playlist.getItem(requestId);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
					{
						PendingIntent autoplayIntent;
						// Fresh request codes keep these PendingIntents apart. Intents that differ
						// only in extras would otherwise resolve to the same PendingIntent.
						int autoplayRequestId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = selectedTrack.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", requestId);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264230_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
						Intent managerIntent = Radio264230_PlaylistManager.loadIntent(this, "Radio264230_playlist.json");
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
						autoplayIntent = PendingIntent.getService(this, autoplayRequestId, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the download is sent
						// as a start command with the same autoplay intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedTrack.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264230");
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					selectedTrack = playlist.getItem(requestId);
					if (selectedTrack != null)
					{
						audioCacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					selectedTrack = playlist.getItem(requestId);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(selectedTrack.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean queueChanged = false;
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Resetting progress on the current track stops playback first. For other
					// tracks this needs the cache service.
					if (isActivePlaylist && playlist.isCurrentIndex(requestId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(requestId), 0);
						}
						queueChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(requestId), 0);
						queueChanged = true;
					}
					if (queueChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE start command.
			case 19:
			{
				if (playlist != null)
				{
					selectedTrack = playlist.getItem(requestId);
					if (selectedTrack != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(selectedTrack.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}
	
	/**
	 * Selects the position, then plays it through the service. If the adapter has no item there or
	 * no service is bound, only the selection changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The recycler view must exist; the item comes from the adapter, not the playlist.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so the next updatePlaybackUi fetches the new now-playing text.
			trackTitleTextView = null;
			// When unbound, binds with the same play intent. onServiceConnected then refreshes the
			// controls.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		Intent intent = null;
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264230");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingThisPlaylist guarantees a service here. Otherwise the selection moves
			// locally and the list is redrawn without playing.
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Flips between sequential and shuffle, with a toast naming the new mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode;
			String onString;
			Playlist.RepeatMode playlistRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null mode counts as OFF.
			switch (playlistRepeatMode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					onString = getString(R.string.repeating_current_song);
					setRepeatMode(mode, onString);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					onString = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, onString);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					onString = getString(R.string.repeat_is_off);
					setRepeatMode(mode, onString);
					break;
				default:
					break;
			}
			
		}
	}
	
	/**
	 * Id 2 fills the track info view, hiding each section whose text is empty. Id 3 starts
	 * fetching info for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Runs only while the dialog is flagged visible and its view exists.
			boolean validInfo = showingTrackInfo && trackInfoView != null;
			if (validInfo)
			{
				String trackTitle = "";
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) trackTitle = trackInfoTitle;
					else trackTitle = getString(R.string.track_has_no_title);
					titleView.setText(trackTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after layout, when the text has its full
						// height.
						if (scrollView != null) scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Live streams fetch stream info unless the URI equals lastBadHtml, in which case
			// empty info is shown directly.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						StreamInfoTask.TrackListener infoTaskListener = new StreamInfoTask.TrackListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// onStreamInfo follows with the empty info.
							}
						};
						StreamInfoTask infoTask = new StreamInfoTask(infoTaskListener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}
					return;
				}
				// Other items read tag info from an asset or a remote URI; the result is applied
				// on the handler.
				trackInfoItem = audioItem;
				TrackInfoListener trackInfoListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						trackInfoTask = null;
						trackInfoItem = null;
						// Closes the progress dialog, fills the fields with the track title as a
						// fallback, and opens the info dialog.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									if (info != null)
									{
										trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
									}
									else
									{
										trackInfoTitle = audioItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are opened as file descriptors. An IOException from openFd, for example
				// for a missing asset, clears the request and closes the progress dialog.
				if (audioItem.isAsset())
				{
					final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;
					try
					{
						String audioPath = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						String assetName = audioPath;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or
						// null folder leaves the URI as it is.
						if (audioFolder != null && !"".equals(audioFolder)) assetName = audioFolder + "/" + audioPath;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
				}
				else
				{
					RemoteInfoTask infoTask = new RemoteInfoTask(trackInfoListener);
					trackInfoTask = infoTask;
					infoTask.execute(new String[] { audioItem.uri });
				}
			}
			else if (handler != null)
			{
				// No item to fetch, so only the progress dialog is closed.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Clears the fetch state at once, then fills the dialog fields on the handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				// The comparison is by reference with the shared empty instance.
				if (info != null && info != StreamInfo.empty())
				{
					String separator = System.getProperty("line.separator");
					// Example: item "Station" and song "Track" give "Station", a blank line, then
					// "Track"; without a song title only the item title is used.
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
					// Lists the online status, current and unique listeners, peak and maximum
					// listeners, and bitrate, one per line.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ separator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
						+ separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
						+ separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
						+ separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and a phone
	 * ringtone is refused on devices without telephony. Otherwise SetRingtoneService is started
	 * with the item, folder and type.
	 */
	private void setRingtone(int requestId, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(requestId))
				{
					audioItem = playlist.getItem(requestId);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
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
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The pending request is recorded before any dialog, so asynchronous answers can resume it.
	 */
	private void checkRingtonePermission(int requestType, int itemId)
	{
		pendingRequestType = requestType;
		pendingItemIndex = itemId;
		// Without storage permission, a rationale dialog is shown first when Android asks for one.
		// The request code is the request type, which onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String permissionRequest = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Any answer other than OK, and cancelling, drops the pending request.
						switch (whichButton)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored type, so the result arrives as code 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio264230.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}
		// Request types 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (requestType)
		{
			case 1:
			{
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Handled synchronously, so the pending request is done.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		return getString(stringId);
	}
	
	/**
	 * OK opens the system write-settings screen for this package, with request code 50 resumed in
	 * onActivityResult. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemId)
	{
		pendingRequestType = requestType;
		pendingItemIndex = itemId;
		String permissionRequest = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent goToSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						goToSettingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(goToSettingsIntent, 50);
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		alertDialog.show();
	}
	
	/**
	 * False when the service is unbound or there is no playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}
	
	private boolean hasCellularPhone()
	{
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports false.
		TelephonyManager tm = (TelephonyManager)getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		// Example: before the menu exists the item is null, so the flag becomes true and
		// onCreateOptionsMenu shows the progress later.
		startProgressWhenActionReady = refreshMenuItem == null;
	}

	/**
	 * Also clears the deferred request so a later menu creation does not start the progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenActionReady = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field for onPrepareDialog and onSaveInstanceState. Either
				// way of closing the dialog clears showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(dialogCancelListener).create();
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) builds it afresh; without a running task, cancelling does nothing
				// further.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Radio264230.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
}
