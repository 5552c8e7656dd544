/*
 * Shows a radio station's track list and playback controls, drives a separately running audio
 * service and mirrors that service's state on screen. onCreate gets the playlist in one of two
 * ways: it builds it straight from array resources, or, when those resources need expanding, it
 * asks a background playlist manager. That manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and
 * PLAYLIST_EXPANDED broadcasts replace the playlist field and resync the service. onStart binds
 * the audio service and registers the local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. onServiceConnected and refreshList each run a pending auto-play, whichever
 * first finds both the playlist and the service present. The playlist, audioService and the
 * pending permission and auto-play fields are shared by the lifecycle methods, receivers, click
 * and context menu handlers, and the track info callbacks, which post their UI work to handler.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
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
import java.lang.ref.WeakReference;

/**
 * Registers itself as the transport button click listener and as the adapter's row click and row
 * context menu listener, so AudioListAdapter rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio264138 extends AndromoActivity implements View.OnClickListener, AudioListAdapter
		.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean logEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Registered on the local broadcast manager in onStart and removed in onStop. Every broadcast
	 * is dropped unless the bound service's playlist is the same playlist as this screen's, so a
	 * service playing another playlist does not touch this UI. TRACK_CHANGED is in the filter but
	 * matches no branch here, so it changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;

			// If it isn't playing this playlist, ignore it.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The STATE extra must hold the exact name of a PlaybackState constant, since
			// Enum.valueOf throws on a null or unknown name. After the switch the list adapter is
			// told to redraw so rows can show the new state.
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Playing refreshes the title, time and progress updater through
					// updatePlaybackUi, shows the pause button and starts the blinker on the
					// elapsed-time view.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing means a new track is loading, so the title comes from the
					// service's now-playing text and the seek bar and time are reset to zero
					// before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					// onStop drops the seekBar reference, so it is looked up again here before
					// being reset to zero.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title, except when the title already shows
						// the no_track placeholder, which is left in place.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// recyclerView is set in onCreate before onStart registers this receiver, so it is
				// not null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. A non-empty text that
				// arrives while the service is stopped is replaced by an empty title, unless the
				// title already shows the placeholder. For example, with the service Stopped and
				// the title "Song A", a new text "Song B" blanks the title; with the placeholder
				// showing, "Song B" is shown.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Receives the playlist manager's answers to the load, expand and save requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist. PLAYLIST_SAVED is in the filter but matches
	 * no branch, so only the other four actions have an effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service's playlist with the old one. It is also true when the service has no
				// playlist at all, so the new playlist is handed over in that case too.
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist))));
				// Repeat is kept from the playlist being replaced (OFF if none) and shuffle comes
				// from getPlaylistMode, overriding whatever the loaded file held.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The manager publishes its result through a static current playlist; if that is
				// null nothing here changes and the old playlist stays.
				Playlist loadedPlaylist = Radio264138_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Update our playlist from the one that was loaded
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					// syncServicePlaylist runs before refreshList so the loaded playlist can
					// already carry the service's current index and player state when the adapter
					// receives it. savePlaylist then writes it back with the restored repeat and
					// shuffle modes.
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Stops the blinker when the service is paused on this playlist.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt by expansion,
				// which answers with PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same replacement as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding, and without the
				// playback UI refresh.
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio264138_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Update our playlist from the one that was loaded
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner started by expandPlaylist is hidden even when the manager returned
				// no playlist.
				hideRefreshSpinner();
			}
			else if ("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect:
				// it stops the refresh spinner that expandPlaylist started. Load and save errors
				// change nothing here.
				String statusString = intent.getStringExtra(
						"com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Reconciles the cache service's record of each playlist item with the files on disk and, when
	 * the audio service is bound, with what that service is playing. host must be assigned before
	 * execute. doInBackground returns true when any record was changed, and onPostExecute then
	 * redraws the list. Both loops stop early once the task is cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio264138 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			int count = 0;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if ((host.playlist != null) && (host.audioCacheService != null)) {
				boolean isWifi = NetworkState.isWifi();
				boolean isConnected = NetworkState.isDownloadAllowed();

				// Do we have an audio service to get current playback data?
				if (host.audioService != null) {
					// Yes. Find out if the service thinks this is the active
					// playlist.
					boolean isActivePlaylist = host.playlist.isSamePlaylist
							(host.audioService.getPlaylist());
					// When this playlist is not the service's, isActivePlaylist is false. Every
					// PLAYING or STREAMING record then becomes STOPPED, and the final status block
					// is skipped for every row.
					AudioItem currentItem = (isActivePlaylist ? host
							.audioService.getCurrentItem() : AudioItem.empty());

					// Get playlist tracks and check their cache and sync status.
					count = host.playlist.size();
					// count is read once, so the loop covers the items present when it started;
					// null items are skipped.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Verify the recorded cache status of the item.
							if (host.audioCacheService.isAvailable(url)) {
								// Only items the cache service already has a record for are
								// checked; the others are left without a record.
								CacheItem cacheItem = host.audioCacheService
										.getItem(url);

								// Check the download status of the item.
								if (cacheItem.cached) {
									// Cached. Does file check out?
									boolean cachedFileExists = (((isWifi) &&
											(host.audioCacheService != null)
											&& (cacheItem.fileName != null)) && (cacheItem
											.fileName.length() > 0) && (new File
											(host.audioCacheService.getFilePath
											(cacheItem.fileName)).exists()));

									if (!cachedFileExists) {
										// Cached file is no longer on device.
										// Update cache service.
										host.audioCacheService.markCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem
										.CacheState.DOWNLOADED) {
									boolean downloadedFileExists = (((isWifi)
											&& (host.audioCacheService != null)
											&& (cacheItem.fileName != null)) && (cacheItem.fileName
											.length() > 0) && (new File(host
											.audioCacheService.getFilePath(cacheItem
											.fileName)).exists()));

									if (downloadedFileExists) {
										// Downloaded file exists. Mark it cached.
										host.audioCacheService.markCached(url, true);
									}
									else {
										// Downloaded file doesn't exist. Mark it
										// not downloaded.
										host.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Now, check playing status.
								CacheItem.CacheState state = cacheItem.state;
								if ((isConnected) && (state == CacheItem
										.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.type.isLiveStream
											())) {
										// Hand queued items to the cache service
										// for download.
										host.audioCacheService.queueDownload(item
												.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// Not the current item of the active playlist?
									// This cannot be a playing item.
									if (!isActivePlaylist || !isCurrentItem) {
										// A PLAYING or STREAMING record on any row other than the
										// service's current item of this playlist is stale and
										// becomes STOPPED.
										host.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Current item and active playlist? Make sure its
							// status is correct.
							if ((isActivePlaylist) && (isCurrentItem)) {
								// For the service's current item, the record follows the service:
								// STREAMING or PLAYING while it plays, PAUSED while paused, and
								// unchanged when it is neither.
								if (host.audioService.isPlaying()) {
									// See if we are caching this or streaming it.
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setItemStatus
												(url, CacheItem.CacheState
														.STREAMING);
										changed = true;
									}
									else {
										host.audioCacheService.setItemStatus
												(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else {
					// No audio service. Check existence of downloaded files only.
					count = host.playlist.size();
					// Without the audio service only the cached and DOWNLOADED file checks run;
					// playing states are left alone.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							// Verify the recorded download status of the item.
							if (host.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = host.audioCacheService
										.getItem(url);

								// Check the download status of the item.
								if (cacheItem.cached) {
									// Cached. Does file check out?
									boolean cachedFileExists = (((isWifi) &&
											(host.audioCacheService != null)
											&& (cacheItem.fileName != null)) && (cacheItem
											.fileName.length() > 0) && (new File
											(host.audioCacheService.getFilePath
											(cacheItem.fileName)).exists()));

									if (!cachedFileExists) {
										// Cached file is no longer on device.
										// Update cache service.
										host.audioCacheService.markCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem
										.CacheState.DOWNLOADED) {
									boolean downloadedFileExists = (((isWifi)
											&& (host.audioCacheService != null)
											&& (cacheItem.fileName != null)) && (cacheItem.fileName
											.length() > 0) && (new File(host
											.audioCacheService.getFilePath(cacheItem
											.fileName)).exists()));

									if (downloadedFileExists) {
										// Downloaded file exists. Mark it cached.
										host.audioCacheService.markCached(url, true);
									}
									else {
										// Downloaded file doesn't exist. Mark it
										// not downloaded.
										host.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed because AsyncTask is used raw here, with Object as its result type.
			return new Boolean(changed);
		}

		/**
		 * A cancelled task does not redraw, and a run that changed nothing skips the redraw too.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean success = (Boolean) result;
			if (!isCancelled()) {
				if (success) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Passed to StationNames.getName when the share text falls back to the station name.
	 */
	int stationIndex = -1;
	private int toolbarColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask preloadTask;
	/**
	 * The inflated track info dialog view; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved with the instance state and re-applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Stream status text built by showTrackInfo from StreamInfo: online state, listeners, peak,
	 * maximum and bitrate. It is empty for non-stream items, which hides its section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog is up; onPrepareDialog starts
	 * a task for it, and a null value there means the fetch was cancelled. It is saved with the
	 * instance state, so a recreated activity can fetch it again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * the callbacks clear it when they finish.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by hasNewHtml; a match skips the stream info fetch. Being
	 * volatile, a write on one thread is seen by reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Together with pendingTrackIndex, holds the action and row awaiting a permission answer. Both
	 * are -1 when nothing is pending, and the permission handlers reset them to -1 when they
	 * finish or give up.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Whether the track resources need expanding by the playlist manager. It decides between
	 * loading and building in onCreate, saving in onStop and re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh start not opened from a notification: play row 0 once both playlist and
	 * service exist. autoPlayTrack, when 0 or more, takes priority.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared in the next
	 * onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is shown; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list's playlist. After onServiceConnected it can be the very object the service holds,
	 * so index and mode changes made on it reach the service.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; every
	 * other user checks it for null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One toast reused by showToast and created on first use.
	 */
	private Toast toast = null;
	private int themeTextColor = -536870913;
	private int themeAccentColor = -536870913;
	/**
	 * serviceBinding marks a bindService call in flight, so onStart does not bind twice; onStop
	 * clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blinker applies to the time view on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the main looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play once the playlist and service are both ready, taken from the AutoPlayTrack
	 * intent extra on a fresh start; -1 when there is none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
	 * the instance state, and the receiver compares it with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * The binder is expected to be a ServiceBinder whose weak reference yields the AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder
				binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if ((audioService != null) && (isPlayingThisPlaylist())) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null) {
						blinker.stop();
					}
				}
			}

			// Sync our playlist with the bound (and presumably already
			// playing) song.
			if ((playlist != null) && (audioService != null)) {
				// A service with no playlist or an empty one takes this playlist without
				// auto-play. A service holding the same playlist wins, and this screen adopts its
				// instance. A different non-empty playlist in the service is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same playlist. Use the service's version of it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// The adapter is switched to the same instance, so rows show the service's
					// current index and state.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Pending auto-play runs here because playTrack does nothing without audioService.
				// autoPlayTrack wins over autoPlayPending. Both are cleared so playback starts
				// once, and as in refreshList only if the service is stopped or paused on another
				// playlist. With no playlist yet, both stay pending for refreshList.
				boolean mayAutoPlay = audioService.isStopped() ||
						((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Once bound, the cache service is pointed at its cache file and then asked to load this
	 * screen's cache records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder
				binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264138_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time view: with blinkVisible false the next tick hides it and
	 * the one after shows it, so the view blinks while the blinker runs.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility((blinkVisible ? View.VISIBLE : View
								.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable that periodically reposts itself to update the progress display.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself after 1000 ms only while the service reports playing, so it ends by
			// itself on pause or stop. It is posted on the seek bar when there is one and
			// otherwise on the time view; onStop removes it from both.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						// A position of -1 means no position: the seek bar gets -1, which
						// ProgressBar clamps to its minimum, and the text shows 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, followed in parentheses by whichever of artist,
	 * album and year are non-empty, then the uri for remote items. With no title the text is the
	 * uri alone. The result always goes through the listening_to format, even when the text is
	 * empty or the item is null.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// For example, title "Song", no artist, album "Best" and no year give "Song
				// (Best)"; with no artist, album or year the text is just "Song".
				if ((haveArtist) || (haveAlbum) || (haveYear)) {
					text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}
				// For a remote item the uri follows the text after a single space.
				if (item.isRemote()) {
					text += (text.length() > 0 ? " " : "") + item.uri;
				}
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Continues a ringtone, notification or alarm request once write-settings access is known. It
	 * stores the pending pair, then acts at once if external storage write permission is held and
	 * otherwise asks for it. The type doubles as the permission request code, so
	 * onRequestPermissionsResult finishes the job with pendingTrackIndex.
	 */
	private void handlePermissionCheck(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request is made only after the user accepts the confirm
			// dialog; declining or cancelling clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string
								.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions
										(Radio264138.this, new
												String[] { Manifest.permission
												.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			switch (type) {
				case PERMISSION_CHECK_TYPE_RINGTONE: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_CHECK_TYPE_NOTIFICATION: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_CHECK_TYPE_ALARM: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// Permission was already held, so the request is complete and nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager answers by broadcast with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
	 * passes a maximum age of 0 while track info is shown or being fetched, and otherwise
	 * 86,400,000 ms, that is 24 hours; onRestart also passes 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The playlist manager loads the playlist in the background and
		// reports back to our receiver by broadcast.
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.LOAD",
				null, this, Radio264138_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264138_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The caller doesn't know or care what thread we're on. Make sure
		// we run on the main looper for our UI.
		trackInfoItem = null;
		// The item and task are cleared at once, so a new fetch can start. The dialog fields are
		// filled inside the runnable posted to the handler.
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stream info counts only when it is not the instance StreamInfo.empty()
					// returns. In that case a non-empty song title goes under the item title after
					// a blank line, and the status text lists online state, listeners, peak,
					// maximum and bitrate, one per line.
					if ((info != null) && (info != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine +
									info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString((info.status != 0 ? R.string
								.metadata_status_online : R.string
								.metadata_status_offline)) +
								newLine + getString(R.string
								.metadata_current_listeners, info
								.currentListeners, info.uniqueListeners) +
								newLine + getString(R.string
								.metadata_peak_listeners, info.peakListeners)
								+ newLine + getString(R.string
								.metadata_max_listeners, info.maxListeners) +
								newLine + getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						// Clear the shoutcast text if we didn't get any.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no tags, so the artist, album and year sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancel,
	 * such as a back press, goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface
			.OnClickListener listener, DialogInterface
			.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	private void updatePlayPauseButtons(boolean wanted) {
		// The pause button shows only when the caller wants it and the service holds this
		// playlist; otherwise the play button shows. For example, a service playing another
		// playlist still leaves play visible here.
		boolean authorized = (wanted && isPlayingThisPlaylist());

		// Show either the play or the pause button, never both.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (authorized) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (authorized) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null string is never new; while lastBadHtml is null, every other string is.
	 */
	private boolean hasNewHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Only the positive button leaves the app, opening the system write-settings screen for this
	 * package. The answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS,
	 * which resumes with the stored pair.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open manage writing system settings
						Intent intent = new Intent(Settings
								.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service's playlist does not
	 * match the playlist field, the service is left alone unless its playlist is the same playlist
	 * as newPlaylist, in which case the service's current track is carried into newPlaylist. The
	 * player state is copied whenever the service has a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist is playing; leave the service alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it is valid and still points at the item
					// being played. Otherwise the playing item is looked up in newPlaylist, first
					// as an item and then by uri; for example, an item found only by uri at row 2
					// makes 2 the current index.
					int audioItemIndex = servicePlaylist.getCurrentIndex();
					if ((audioItemIndex == -1) || (!AudioItem.areSame(
							servicePlaylist.getItem(audioItemIndex), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							audioItemIndex = newPlaylist.indexOf(item);
							if (audioItemIndex == -1) {
								audioItemIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							audioItemIndex = -1;
						}
					}
					// An index that is -1 or out of range for newPlaylist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(audioItemIndex)) {
						newPlaylist.setCurrentIndex(audioItemIndex);
					}
				}
				// Runs for every service playlist, so the list shows the service's playback state
				// even when no index was carried over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets shuffle on this playlist and on the service's playlist, which may be the same object,
	 * and stores the mode under PLAYLIST_MODE, where getPlaylistMode looks first. The toast shows
	 * only for a non-empty message; the options menu passes null and stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode and onto this playlist, and is stored under
	 * REPEAT_MODE. As with shuffle, a null or empty message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reusing one toast replaces the text of a message still on screen instead of queuing another.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A textColor of -1 asks for the toolbar theme's text color, and the previous themeTextColor
	 * stays if that theme attribute cannot be resolved; any other value is used as is. onCreate
	 * passes -1 and onToolbarSwatchReady passes the swatch's text color. The play, pause and stop
	 * icons are tinted and the title and time texts recolored.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int styleRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleRes != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
			}
		}
		else {
			themeTextColor = textColor;
		}

		// The accent color falls back to the text color when no toolbar theme is found.
		themeAccentColor = themeTextColor;
		int styleRes = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (styleRes != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleRes),
					themeTextColor);
		}

		// Tint the playback controls with the theme color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist and an item at a
	 * valid index, that the item is not a live stream, and, for the ringtone type, that the device
	 * has telephony; each failure shows a toast. On success SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int type) {
		if ((Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))) {
			String errorText = null;

			if (playlist != null) {
				// Get selected item.
				AudioItem item = (playlist.isValidIndex(index) ?
						playlist.getItem(index) : null);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string
										.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string
											.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// Set as ringtone, notification sound, or alarm
							// sound.
							Intent intent = new Intent(this, SetRingtoneService
									.class);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
				else {
					errorText = getString(R.string
							.error_could_not_get_selected_item);
				}
			}
			else {
				errorText = getString(R.string.error_no_playlist);
			}

			if ((errorText != null) && (errorText.length() > 0)) {
				Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage is not writable.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and then kept.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index first, so the service receives the playlist already
	 * pointing at the row, then starts the play action with TRACK_INDEX. The item is read from the
	 * adapter, so nothing is played before refreshList has installed one, or while audioService is
	 * null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached title view makes the next updatePlaybackUi write the
				// service's now-playing text, because it sets the title only when this reference
				// is null.
				trackTitleView = null;
				// When not yet bound, the activity binds with the play intent and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context
							.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The view is looked up again whenever the reference is null, which onStop and playTrack
	 * force.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types that setAsRingtone uses are accepted; anything else
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	private static String getAnalyticsEvent() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Seeds the manager's static current playlist with one built from an expander that sets only
	 * the id, source and modes, then asks the manager to fill it from the four track resource
	 * arrays and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio264138_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
				(this);
		expander.id = "Radio264138/radio_playlist_1041433_437239_264138";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here, but the receiver puts back the repeat mode of the playlist being
		// replaced.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264138_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264138_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264138_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264138_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264138_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264138_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Installs the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row stored by savePlaybackState. Pending auto-play runs here when the service is
	 * already bound, under the same rules as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio264138));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex lives in the activity's own preferences, not in the file that getPrefs opens.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		if (sp != null) {
			listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play the requested track, or the first track on a fresh start.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist
						(audioService.getPlaylist());

				if (audioService.isStopped() ||
						((audioService.isPaused()) && (!playingThisPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playingThisPlaylist = playlist.isSamePlaylist
						(audioService.getPlaylist());

				if (audioService.isStopped() || ((audioService
						.isPaused()) && (!playingThisPlaylist))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences sp
				= getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
		return sp;
	}

	/**
	 * Precedence: the mode saved by setShuffleMode, then this playlist's mode, then the service's,
	 * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences sp = getPrefs();
		String savedMode = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's state and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = (audioService != null && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * Below Android M, writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only a device whose phone type is NONE counts as lacking telephony; a missing manager counts
	 * as having it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context
				.TELEPHONY_SERVICE);
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Before the menu is built, the request is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The progress updater is removed before it is
	 * reposted, so repeated calls keep one copy running.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if (audioService.hasTrack()) {
				// The title is written only when the view reference was dropped or not yet found.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * save service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.action.SAVE",
				null, this, Radio264138_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264138_playlist.json");
		Radio264138_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row with no position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		{
			// Track an app-specific analytics event.
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", ("Play"), ("Radio264138"));
		}
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the row index. Ringtone, notification and alarm entries are added only when their can-set
	 * flags are true, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string
						.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((canSetRingtone) && hasTelephony()) {
				menu.add(1, index, 0, R.string
						.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, index, 0, R.string
						.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, index, 0, R.string
						.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264138_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()	{
		return ("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);	// No customization.
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] array = (getResources().getStringArray(R.array
				.activity_000_classes));
		return (array);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = true;
		result = themeChecker.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	/**
	 * Return from the write-settings screen. With access granted, the stored request goes on to
	 * the storage permission check; without it, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))	{
						handlePermissionCheck(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons plus the shuffle and repeat indicators; play, pause and stop do nothing
	 * until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist over first, so the service plays this screen's
					// current row, or row 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist !=
							null ? playlist.getCurrentIndex() : 0));
					// Pass player type as extra so even before we have bound
					// to the service, it will know what mode to operate in.
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					{
						// Track an app-specific analytics event.
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", ("Play"), ("Radio264138"));
					}
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// When the service holds this playlist, the service moves; otherwise only the
				// playlist's current row moves and the list redraws, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// Same as previous, with the playlist advanced as a manual step.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the saved mode through getPlaylistMode, so it flips what that
				// method reports.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R
							.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null mode counts as
				// OFF.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row index set in onCreateItemContextMenu, and the group id picks the action.
		// -1 means no row and goes to super.
		int index = item.getItemId();
		if (index == -1) {
			// No item selected.
			return super.onContextItemSelected(item);
		}
		else {
			int itemId = item.getGroupId();
			switch (itemId) {
				// Groups 1 to 3 first need write-settings access, then go through the storage
				// permission check in handlePermissionCheck.
				case 1: {
					if (( canSetRingtone) ) {
						if (canWriteSettings()) {
							handlePermissionCheck(PERMISSION_CHECK_TYPE_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_CHECK_TYPE_RINGTONE,
									index);
						}
					}
					break;
				}
				case 2: {
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							handlePermissionCheck(PERMISSION_CHECK_TYPE_NOTIFICATION, index);
						}
						else {
							requestWriteSettingsPermission
									(PERMISSION_CHECK_TYPE_NOTIFICATION, index);
						}
					}
					break;
				}
				case 3: {
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							handlePermissionCheck(PERMISSION_CHECK_TYPE_ALARM, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_CHECK_TYPE_ALARM,
									index);
						}
					}
					break;
				}
				// Share sends describeTrack's text as plain text. A missing playlist or item stops
				// with a toast, and an empty description falls back to the station name.
				case 4: {
					String message = "";
					Intent intent = null;
					if (canShare) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								message = describeTrack(audioItem);
							}
							else {
								Toast.makeText(this, R.string
												.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								break;
							}
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							break;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				// Storing the item and showing the progress dialog is enough here, because
				// onPrepareDialog starts the matching task.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;

							// The progress dialog starts the task that reads
							// the track info.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Download then play. The cache service gets a pending play intent carrying the
				// row, player type, playlist id, manager action prefix and title, plus a pending
				// load intent for this playlist file. Missing, non-downloadable and live items
				// return without doing anything.
				case 11: {
					int requestCode;
					AudioItem audioItem;

					// Be sure the item is present and can be downloaded.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem == null) || (!audioItem.isDownloadable()) ||
								(audioItem.type.isLiveStream())) {
							return (true);
						}
					}
					else {
						return (true);
					}

					// Build the play intent that the cache service issues
					// after the download completes.
					requestCode = RequestCodes.next();
					final Playlist playlistFinal = playlist;
					String itemTitle = audioItem.title;
					Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

					if (playlistFinal != null) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
								playlistFinal.id);
					}
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
							Radio264138_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE",
								itemTitle);
					}

					// Intent (in a pending intent) used to load the playlist.
					Intent playlistLoadIntent = Radio264138_PlaylistManager
							.createLoadIntent(this, "Radio264138_playlist.json");

					// Each pending intent gets its own request code from RequestCodes.next.
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent
							.getService(this, RequestCodes.next(),
									playlistLoadIntent, 0));

					PendingIntent pendingIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);

					// If the return pending intent is good, issue the
					// download action.
					if (pendingIntent != null) {
						// With the cache service unbound, the same download is requested through a
						// DOWNLOAD action intent with autoplay on.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false,
									true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY",
									true);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
					}
					else {
						Toast.makeText(this, R.string
										.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return (true);
					}

					// Track an app-specific analytics event.
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", ("Play"), ("Radio264138"));

					break;
				}
				// Queues a download after the same checks as group 11, without autoplay.
				case 12: {
					AudioItem audioItem;

					// Be sure the item is present and can be downloaded.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem == null) || (!audioItem.isDownloadable()) ||
								(audioItem.type.isLiveStream())) {
							return (true);
						}
					}
					else {
						return (true);
					}

					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY",
								false);
						startService(intent);
					}

					break;
				}
				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				case 13: {
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem
									.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row.
				case 14:
				case 15: {
					{
						playTrack(index);

						{
							// Track an app-specific analytics event.
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", ("Play"), ("Radio264138"));
						}
					}
					break;
				}
				// Pause and stop act only when the row is the service's current item of this
				// playlist.
				case 16: {
					if ((audioService != null) && (playlist != null) && playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);

					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null) && playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets the row's saved progress to 0, stopping playback first when the row is
				// the one the service is playing; the list redraws only if something was reset.
				case 18: {
					boolean updated = false;

					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist
										.getUri(index), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist
									.getUri(index), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file, directly through a bound cache service, which returns
				// at once, or else through a DELETE action intent.
				case 19: {
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
								return (true);
							}
							else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * view is set up before refreshList can run, and saved state is read before the code chooses
	 * how to get the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264138_activity_title);

		// The stub is replaced by radio_controls; setInflatedId(NO_ID) lets the inflated root keep
		// its own id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Unpack any saved state.
		boolean gettingTrackInfo = false;
		// Restores the fields written by onSaveInstanceState under the same keys; a restored
		// trackInfoItem means a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable
					("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString
					("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean
					("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh start takes AutoPlayTrack. For example, an extra of 2 plays row 2 once
			// everything is ready, while a recreated activity uses -1.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// A fresh start not opened from a notification plays row 0 when no AutoPlayTrack was
		// given.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// A load already running will answer by broadcast, so no new request is made. On a fresh
		// start only the expandable flag and the refresh menu state are set.
		if (Radio264138_PlaylistManager.isLoading(this)) {
			// Load already pending. If this is the first time through,
			// see if we need to refresh.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array
								.Radio264138_track_types,
						R.array.Radio264138_track_files);
				needRefresh = playlistExpandable;
			}
			// If it is expanding, restore the action spinner.
			if (Radio264138_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		else {
			// Expandable resources go through the manager: a saved playlist is tried first, and
			// PLAYLIST_NOT_LOADED leads to expansion. Otherwise the playlist is built here at
			// once.
			playlistExpandable = Playlist.isExpandable
					(this, R.array.Radio264138_track_types, R.array
							.Radio264138_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				long minTimeBetweenExpansions;
				if ((showingTrackInfo) || (gettingTrackInfo)) {
					minTimeBetweenExpansions = 0L;
				}
				else {
					minTimeBetweenExpansions = 86400000L;
				}

				// Try to load a saved playlist first.
				loadPlaylist(minTimeBetweenExpansions);
			}
			else {
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio264138/radio_playlist_1041433_437239_264138";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio264138_track_files,
						R.array.Radio264138_track_titles,
						R.array.Radio264138_track_descriptions,
						R.array.Radio264138_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				// Built synchronously, so refreshList can show it, and can auto-play at once if
				// the service is already bound.
				playlist = resourceExpander.build();

				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// displayRotation is recorded once here.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// In case no theme event arrives, apply theme color with default
		// text color. The theme event will override this.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog's view is kept in trackInfoView for onPrepareDialog, and closing the
	 * dialog clears showingTrackInfo. The progress dialog only builds the UI; onPrepareDialog
	 * starts its task each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = (LayoutInflater.from(this)).inflate(R.layout
						.audio_track_info, null);

				return (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface
								.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()	{
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string
						.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface
						.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel any pending task.
						if (trackInfoTask != null) {
							// Cancelling also removes the dialog, so it is rebuilt the next time;
							// nothing happens if no task was running.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return (progressDialog);
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefresh is set, and a spinner requested earlier is
	 * started on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the info task and drops the item and service references before the base class
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Items handled here set refresh, so super is not asked; the shuffle items and unknown ids go
	 * on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean refresh = false;

		switch(item.getItemId()) {
			case R.id.shuffle_mode_on: {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			// Repeat items need a playlist; without one they fall through to super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					refresh = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					refresh = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					refresh = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				refresh = true;
				break;
			}
			case R.id.refresh: {
				// Save state.
				savePlaybackState();

				// Start the refresh by requesting an expanded playlist.
				expandPlaylist();

				{
					// Track an app-specific analytics event.
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", ("Refresh"), ("Radio264138"));
				}

				refresh = true;
				break;
			}
			// Share prefers the service's now-playing text, plus the item's uri when it is remote,
			// even when the service is on another playlist. It then tries this playlist's current
			// item, and finally the station name.
			case R.id.share: {
				String message = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioitem = playlist.getCurrentItem();
					message = describeTrack(audioitem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				refresh = true;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				refresh = true;
				break;
			}
			default:
				break;
		}

		if (!refresh) {
			if (!super.onOptionsItemSelected(item)) {
				return (false);
			}
		}

		return (true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save state.
		savePlaybackState();

		if (retained) {
			retained = false;
		}
	}

	/**
	 * For the track info dialog, the title is filled in, with a placeholder when it is empty. Each
	 * of artist, album, year, stream status and description is shown, with its heading and
	 * divider, only when its text is non-empty. Preparing the progress dialog starts the fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R
							.id.title_text);
					if (textView != null) {
						String text = (trackInfoTitle != null && (trackInfoTitle
								.length() > 0) ? trackInfoTitle : getString(R.string
								.track_has_no_title));
						textView.setText(text);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView != null ? trackInfoView.findViewById(R.id
							.description_line) : null;
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
									(R.id.scrollview);
							if (scrollView != null) {
								// Restore the saved scroll position after layout.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// Posted so the scroll applies after the text is laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// A live stream is fetched only when hasNewHtml accepts its uri; otherwise the dialog
			// opens at once with empty stream info. Other items use an asset task or a remote task
			// reporting to TrackInfoCallback.
			case DIALOG_GETTING_TRACK_INFO: {
				if (trackInfoItem != null) {
					AudioItem item = trackInfoItem;
					if (item != null) {
						if (item.type.isLiveStream()) {

							if (hasNewHtml(item.uri)) {
								// Read the stream properties to show in the
								// track info dialog.
								trackInfoItem = item;
								StreamInfoCallback callback = new StreamInfoCallback
										(this, item);
								StreamInfoTask task = new StreamInfoTask(callback);
								trackInfoTask = task;
								task.execute(new String[] { item.uri });
								break;
							}
							else {
								// No new html; show the dialog right away.
								showTrackInfo(item, StreamInfo.empty());
								break;
							}
						}
						else {
							trackInfoItem = item;
							TrackInfoCallback callback = new TrackInfoCallback(this,
									item);
							if (item.isAsset()) {
								// Asset. Read its info on a background thread.
								AssetInfoTask task = new AssetInfoTask(callback);
								trackInfoTask = task;
								try {
									String assetPath = item.uri;
									String folder = (playlist != null ? playlist.folder : null);
									// The playlist folder, when set, prefixes the asset path:
									// folder "audio" and uri "a.mp3" open "audio/a.mp3".
									if ((folder != null) && (!"".equals(folder))) {
										assetPath = folder + "/" + assetPath;
									}
									task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
								}
								catch (IOException ex) {
									// Log error, forget asset item and
									// remove the progress dialog.
									ex.printStackTrace();
									// An asset that cannot be opened clears the fetch and posts
									// AssetErrorRunnable, which closes the progress dialog and
									// shows a toast.
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										handler.post(new AssetErrorRunnable(this, item));
									}
								}
							}
							else {
								// Remote item.
								RemoteInfoTask task = new RemoteInfoTask(callback);
								trackInfoTask = task;
								task.execute(new String[] { item.uri });
							}
						}
					}
					break;
				}
				else {
					// Must have been canceled. Remove the progress dialog on
					// the main looper.
					if (handler != null) {
						// A null trackInfoItem means the fetch was cancelled, so the dialog being
						// shown again is removed on a later turn of the main looper.
						handler.post(new ClearTrackInfoRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the PERMISSION_CHECK_TYPE value given by handlePermissionCheck, and a
	 * grant of the first permission runs setAsRingtone for the pending row. Denied or unknown
	 * requests still clear the pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CHECK_TYPE_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_CHECK_TYPE_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_CHECK_TYPE_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the background re-syncs an expandable playlist with the manager's last
	 * status: EXPANDED expands again, SAVED reloads with the 24-hour age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264138_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Returns the base class value unchanged; the only addition is the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Mark the activity as retained across the configuration change.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The dialog's scroll position is read and written
	 * only while the dialog is shown; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the track info state shown on screen.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * playerType is re-read from the preferences on every start, and bindService runs only when
	 * the activity is neither bound nor binding. Receivers are registered only when their field is
	 * null, and onStop unregisters and nulls them, so each start leaves one of each registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio playback service, if we have not already bound
		// and no bind is in progress.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register for audio service broadcasts as long as we are started.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new com.dalroren.radio.al.alam
					.Radio264138.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register to receive the set ringtone service's broadcasts.
			IntentFilter intentFilter = new IntentFilter(
					"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new com.dalroren.radio.al.alam
					.Radio264138.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter
					("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264138.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new com.dalroren.radio.al.alam
					.Radio264138.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver, intentFilter);
			}

		}

		// Refreshes from a service reference kept from before the stop; a fresh bind refreshes
		// again in onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist if expandable and not already saving.
		if ((playlistExpandable) && (!Radio264138_PlaylistManager.isSaving(this))) {
			// Saves an expandable playlist unless a save is already running. The method then
			// cancels the preload task, unbinds, unregisters all three receivers, stops the
			// progress updater on both views it may be posted to, and drops cached views so later
			// lookups find them again.
			savePlaylist();
		}

		// Cancel any pending preload task.
		if (preloadTask != null) {
			preloadTask.cancel(true);
			preloadTask = null;
		}

		// Unbind from the audio service and unregister for
		// broadcasts as we won't be receiving them anymore.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int mainSwatchRgb, int textSwatchRgb) {
		// A mainSwatchRgb of -1 means no swatch, and the controls bar keeps its background; the
		// text color is applied either way.
		if (mainSwatchRgb != -1) {
			toolbarColor = mainSwatchRgb;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textSwatchRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Posted on the handler when track info for an item cannot be read. It removes the progress
	 * dialog and shows a toast naming the item's uri.
	 */
	static final class AssetErrorRunnable implements Runnable {
		Radio264138 host;
		AudioItem trackCallbackItem;

		public AssetErrorRunnable(Radio264138 owner, AudioItem item)
		{
			host = owner;
			trackCallbackItem = item;
		}

		public final void run() {
			host.removeDialog(Radio264138.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(host, host.getString(R.string
					.unable_to_get_asset_info, trackCallbackItem
					.uri), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted on the handler to remove the progress dialog after a cancel or a stream error.
	 */
	static final class ClearTrackInfoRunnable implements Runnable {
		Radio264138 host;

		public ClearTrackInfoRunnable(Radio264138 owner) {
			host = owner;
		}

		public final void run() {
			host.removeDialog(Radio264138.DIALOG_GETTING_TRACK_INFO);
		}
	}

	/**
	 * Holds the activity weakly. Each callback re-reads it and does nothing once it is gone.
	 * onTrackInfo shows the dialog with the file's tags and no stream info.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		WeakReference<Radio264138> ref;
		Radio264138 host;
		AudioItem trackCallbackItem;

		public TrackInfoCallback(Radio264138 owner, AudioItem item) {
			ref = new WeakReference<Radio264138>(owner);
			trackCallbackItem = item;
			host = ref.get();
		}

		/**
		 * Clears the fetch state at once and removes the progress dialog on the main looper.
		 */
		public void onCancel() {
			host = ref.get();
			if (host != null) {
				host.trackInfoTask = null;
				host.trackInfoItem = null;
				if (host.handler != null) {
					host.handler.post(new Radio264138.ClearTrackInfoRunnable(host));
				}
			}
		}

		/**
		 * Same as onCancel, but the posted runnable also shows the asset error toast.
		 */
		public void onFail() {
			host = ref.get();
			if (host != null) {
				host.trackInfoTask = null;
				host.trackInfoItem = null;
				if (host.handler != null) {
					host.handler.post(new Radio264138.AssetErrorRunnable(host, trackCallbackItem));
				}
			}
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// A file that could not be read gives no info, which is a failure.
			if (info == null) {
				onFail();
				return;
			}
			host = ref.get();
			if (host != null) {
				final Radio264138 owner = host;
				// The fetch state is cleared at once. The dialog fields are filled in the posted
				// runnable before DIALOG_TRACK_INFO is shown, so onPrepareDialog reads the new
				// values.
				host.trackInfoItem = null;
				host.trackInfoTask = null;
				if (host.handler != null) {
					host.handler.post(new Runnable() {
						@Override
						public final void run() {
							owner.removeDialog(Radio264138.DIALOG_GETTING_TRACK_INFO);
							owner.trackInfoTitle = trackCallbackItem.title;
							owner.trackInfoShoutcast = "";
							owner.trackInfoArtist = info.artist;
							owner.trackInfoAlbum = info.album;
							owner.trackInfoYear = info.year;
							owner.trackInfoDescription = trackCallbackItem.description;
							owner.trackInfoScrollY = 0;
							owner.showingTrackInfo = true;
							owner.showDialog(Radio264138.DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Same as TrackInfoCallback, but a failure only closes the progress dialog, with no toast;
	 * onStreamInfo follows it with the empty info.
	 */
	static final class StreamInfoCallback implements StreamInfoTask.TrackListener {

		WeakReference<Radio264138> ref;
		Radio264138 host;
		AudioItem trackCallbackItem;

		public StreamInfoCallback(Radio264138 owner, AudioItem item) {
			ref = new WeakReference<Radio264138>(owner);
			trackCallbackItem = item;
			host = ref.get();
		}

		public void onCancel() {
			host = ref.get();
			if (host != null) {
				host.trackInfoTask = null;
				host.trackInfoItem = null;
				if (host.handler != null) {
					host.handler.post(new Radio264138.ClearTrackInfoRunnable(host));
				}
			}
		}

		/**
		 * The url and code are not used.
		 */
		@Override
		public void onError(String url, int code) {
			host = ref.get();
			if (host != null) {
				host.trackInfoTask = null;
				host.trackInfoItem = null;
				if (host.handler != null) {
					host.handler.post(new Radio264138.ClearTrackInfoRunnable(host));
				}
			}
		}

		/**
		 * showTrackInfo does its UI work in a runnable posted to the handler.
		 */
		@Override
		public void onStreamInfo(StreamInfo streamInfo) {
			host = ref.get();
			if (host != null) {
				host.showTrackInfo(trackCallbackItem, streamInfo);
			}
		}
	}

	/**
	 * Request code that onActivityResult matches for the write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Also used as permission request codes, so they must stay distinct from other request codes
	 * that reach onRequestPermissionsResult.
	 */
	private static final int PERMISSION_CHECK_TYPE_RINGTONE = 1;
	private static final int PERMISSION_CHECK_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_CHECK_TYPE_ALARM = 3;
}
