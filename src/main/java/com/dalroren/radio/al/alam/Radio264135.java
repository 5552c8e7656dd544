/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, next and previous commands as service intents. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio264135_PlaylistManager service, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both and saves an expandable playlist. When the service connects, the activity
 * reconciles its playlist with the service's and may auto-play a track. Row context menus offer a
 * track info dialog filled by background tasks, sharing, cache actions, and setting a ringtone,
 * notification or alarm sound behind write-settings and storage permission checks.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action flows back into this activity's shared playlist
 * and audioService fields.
 */
public class Radio264135 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Stays -1 in this class and is passed to StationNames.getName to build the fallback share
	 * text.
	 */
	int iconResId = -1;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so all instances share one checker; isParentReachable queries it with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Together with pendingPermissionArg, this carries the request code (1 ringtone, 2
	 * notification, 3 alarm) and the track index across the asynchronous settings screen and
	 * permission dialogs. -1 in both means nothing is pending, and every outcome resets them to
	 * -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a new message replaces the text of one Toast instead of queueing
	 * another.
	 */
	private Toast toast = null;
	/**
	 * Default tint until applyToolbarColors replaces it with the toolbar theme's text color;
	 * textColorAlt then takes the theme accent.
	 */
	private int textColor = 0xDFFFFFFF;
	private int textColorAlt = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager service must
	 * expand. It is restored from saved state and decides whether onRestart reloads and onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is cleared once
	 * onServiceConnected or refreshPlaylistView has had a chance to start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner should start once the options menu exists.
	 * startRefreshSpinner sets it when refreshItem is still null, and onCreateOptionsMenu acts on
	 * it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	private TextView currentTimeView;
	/**
	 * Last text given to setTrackTitle. It is kept even if the title view is missing, saved across
	 * recreation, and compared with the "no track" string when playback stops.
	 */
	private String statusText;

	/**
	 * serviceBound and serviceBinding together keep onStart from issuing a second bindService.
	 * serviceBinding is set when a bind is requested, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled by cacheConnection. While audioCacheService is null, the download and delete actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Flipped on every BlinkTimer tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private View trackInfoView;
	/**
	 * Saved in onSaveInstanceState from the dialog's ScrollView while track info is showing, and
	 * reapplied by onPrepareDialog after the view is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * trackInfoTitle through trackInfoDescription hold the text of the track info dialog (id 2).
	 * They are filled by setTrackInfo or the TrackInfoListener and saved with the instance state,
	 * so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved under "GettingTrackInfo", and onCreate treats
	 * a restored value as a fetch in progress.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * Read by isNewUrl and saved under the "LastBad7Html" key. It is volatile because task
	 * callbacks can read it off the main thread.
	 */
	volatile String lastUrl;
	private TrackInfoLoader pendingRequest;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created while the activity is constructed on the main thread. Task callbacks post through
	 * it, so dialog and field updates run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is
	 * none or the activity is being recreated. It takes precedence over autoPlayPending and is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, adopts or supplies the
	 * playlist, and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service. The code that
			// follows checks audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// onStop stops the blink timer, so it is restarted here when the service is still
			// paused on this activity's playlist.
			if (audioService != null && isPlayingCurrent()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();	// paused
					}
				}
			}
			// When the service already holds a non-empty playlist that is the same playlist, the
			// activity adopts the service's instance so it sees the service's current index and
			// state. When the service holds none, or an empty one, the activity's playlist is
			// handed over instead. A different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The value 3 is the same one this class sends as the PLAYER_TYPE extra;
						// it is set next to each setPlaylist call on the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// playlist is not set in service -- set it

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play only starts when the service is stopped, or is paused on a different
				// playlist, so running playback is never interrupted. For example, a launch with
				// AutoPlayTrack 4 while the service is stopped plays track 4. Both flags are
				// cleared whether or not anything was played.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to AudioCacheService. It records the service and passes it the two cache file
	 * names before anything else uses it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264135_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any outstanding track info request is dropped together with the cache service.
			pendingRequest = null;
		}

	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The null guard skips ticks until setCurrentTime has looked up the time view.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state. It returns TRUE when any record changed, so onPostExecute can redraw the
	 * list. The activity field must be set before execute, because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio264135 activity;

		@Override
		protected final Object doInBackground(Object[] aobj) {
			boolean bool = false;
			// With no playlist or no bound cache service, nothing is changed and the result is
			// false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					// cache service not bound yet
					AudioCacheService cacheSvc = activity.audioCacheService;
				}
			} else {
				// Both flags come from NetworkState.isWifi(). cacheAllowed gates the
				// file-existence checks below, and isWiFi gates queueing of downloads.
				boolean cacheAllowed = NetworkState.isWifi();
				boolean isWiFi = NetworkState.isWifi();
				if (activity.audioService != null) {
					// When the service plays another playlist, curItem is AudioItem.empty(). The
					// later live-state update also requires isCurrentPlaylist, so no row of this
					// list gets a playing state in that case.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem curItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every item, so cancel(true) from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}
						String fromUri = aItem.uri;
						boolean matchesCurrent = aItem.isSameAs(curItem);
						// Only items the cache already knows are reconciled. Those flagged cached
						// whose file cannot be confirmed are unflagged. DOWNLOADED items are
						// flagged cached when the file exists and reset to NONE otherwise.
						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// fileExists stays false unless cacheAllowed is true and the
								// record names a file, and a false value is treated as a missing
								// file.
								boolean fileExists = false;
								if (cacheAllowed && activity.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.markCached(fromUri, false);
									bool = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheAllowed && activity.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.markCached(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								bool = true;
							}
							// QUEUED, downloadable, non-live items are queued for download on
							// Wi-Fi. Items marked PLAYING or STREAMING that are not the service's
							// current item of this playlist are set back to STOPPED.
							CacheItem.CacheState curState = cacheItem.state;
							if (isWiFi && curState == CacheItem.CacheState.QUEUED) {
								if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(aItem.uri);
								}
							} else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrent)) {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								bool = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED to match
						// the service. If the service is neither playing nor paused, continue
						// skips the status write.
						if (isCurrentPlaylist && matchesCurrent) {
							AudioCacheService cacheSvc;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheSvc = activity.audioCacheService;
									newState = CacheItem.CacheState.STREAMING;
								} else {
									cacheSvc = activity.audioCacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheSvc = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							cacheSvc.setItemStatus(fromUri, newState);
							bool = true;
						}
					}
				} else {
					// Without an audio service, only the file reconciliation runs and no playback
					// states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}
						String fromUri = aItem.uri;
						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (cacheAllowed && activity.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.markCached(fromUri, false);
									bool = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheAllowed && activity.audioCacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.markCached(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								bool = true;
							}
						}
					}
				}
			}
			return new Boolean(bool);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread. The list is redrawn only when the task was not cancelled,
		 * something changed, and the view still exists.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			boolean bool = ((Boolean) object).booleanValue();
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Lowercases the literal, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored. Otherwise the track
	 * plays and a "Radio"/"Play" analytics event is logged.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264135");
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row index; onContextItemSelected reads both back. Nothing is added
	 * for an invalid index, and the info entry needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem aItem = playlist.getItem(index);
			if (aItem != null) {
				menu.setHeaderTitle(aItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// isGsmPhone is true unless the TelephonyManager reports PHONE_TYPE_NONE.
				if (isGsmPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastUrl. For example, with lastUrl null, any
	 * non-null url gives true; a null url gives false.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastUrl);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264135_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the saved request continues with
	 * the storage step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				int perm = pendingPermissionRequest;
				int value = pendingPermissionArg;
				if (perm != -1 && value != -1) {
					// check external storage permission
					ensureStoragePermission(perm, value);
				}
			} else {
				// permission request denied
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons only act through a connected service. Without one, Play, Pause and Stop do
	 * nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The activity's playlist is pushed to the service before the play intent, and
					// the intent carries the playlist's current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					} else {
						currentTrack = 0;
					}
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264135");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this playlist, the command goes to the service.
				// Otherwise only the playlist's own cursor moves and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode current = getPlaylistMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or null
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row index stored by onCreateItemContextMenu, and the group id picks the
	 * action. Each handled group returns true even when its enabled flag is off; unknown groups,
	 * and items with id -1, fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		PendingIntent autoPlayIntent = null;
		int requestCode;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Setting a sound is a two-step check: write-settings first, then storage. The
				// group id (1, 2 or 3) is reused as the permission request code.
				case 1:				// ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							// check external storage permission
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:				// notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							// check external storage permission
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:				// alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							// check external storage permission
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:				// share
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem aItem = playlist.getItem(index);
							if (aItem != null) {
								String trackName = describeItem(aItem);
								if (trackName.length() == 0) {
									trackName = getString(R.string.listening_to, StationNames.getName(this, iconResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackName);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Builds a PendingIntent that starts AudioService's PLAY with the row index,
				// playlist id, manager prefix, optional title and a nested PendingIntent that
				// reloads the playlist file. It is given to the cache service, or to a DOWNLOAD
				// intent, as the auto-play intent.
				case 11:			// download & play
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
							requestCode = RequestCodes.next();
							Playlist curlist = playlist;
							String title = aItem.title;
							intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (curlist != null) {
								intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", curlist.id);
							}
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264135_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							Intent playlistIntent = Radio264135_PlaylistManager.createLoadIntent(this, "Radio264135_playlist.json");
							int flags = 0;
							// Each PendingIntent gets its own RequestCodes.next() value, so the
							// reload and play intents stay separate.
							intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags));
							autoPlayIntent = PendingIntent.getService(this, requestCode, intent, flags);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(aItem.uri, false, true, autoPlayIntent);
								} else {
									intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", aItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264135");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;

				// Live streams and non-downloadable items are skipped without a message.
				case 12:			// download without playing
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(aItem.uri);
							} else {
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", aItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null) {
							audioCacheService.cancelDownload(aItem.uri);
						}
					}
					break;
				case 14:			// play
				case 15:			// play - streaming
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264135");
					break;
				case 16:			// pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:			// stop
					if (audioService != null && playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// If the row is the playing track, playback stops first. The cached progress is
				// then reset to 0 and the list is redrawn.
				case 18:			// remove from cache
					boolean removed;
					if (audioService != null && playlist != null) {
						Playlist svcPlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}
							removed = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							removed = true;
						} else {
							removed = false;
						}
						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:			// delete the cached file
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(aItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", aItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
				// the fetch.
				case 6:				// track info
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null) {
							aItem.type.isLiveStream();
							pendingItem = aItem;
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the controls are inflated and wired, the list is set up, saved state is
	 * restored, the launch intent is read, and only then is the playlist built or loaded, which
	 * may consult the autoplay fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264135_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id declared in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			// inflates a layout and adds it to the other views
			View view = viewStub.inflate();
			if (view == null) {
				// no layout to inflate, hide the ViewStub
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
		// Tells RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore instance state
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a track info fetch was under way. The local autoPlay
			// flag then makes the playlist load below use a max age of 0.
			if (pendingItem != null) {
				autoPlay = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get starting track (if activity was started from a notification)
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The starting track is only honoured on a fresh launch, never after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// then, we'll start playing immediately when the audio service connects
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// automatically generate a playlist now, if possible
		if (!Radio264135_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264135_track_types, R.array.Radio264135_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean expand = !showingTrackInfo && !autoPlay;
				// 86400000 ms is 24 hours. 0 is passed instead while the info dialog is showing or
				// a fetch was pending.
				loadPlaylist(expand ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264135/radio_playlist_1041433_437239_264135";
				expander = expander.fromResources(this, R.array.Radio264135_track_files, R.array.Radio264135_track_titles, R.array.Radio264135_track_descriptions, R.array.Radio264135_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264135_track_types, R.array.Radio264135_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio264135_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows the track info view, which is kept in trackInfoView so
	 * onPrepareDialog can fill it, and id 3 is the progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:			// show track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setTitle(R.string.track_info_dialog_title);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:			// getting track info
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
				// builds it again and reruns onPrepareDialog.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown as an action with its icon when shareMenuVisible is set. The refresh
	 * item is kept only when refreshNeeded, and it is stored so a spinner start deferred by
	 * progressWhenReady can run here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true. The shuffle items set success false after applying the mode, so
	 * the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264135");
				success = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					success = true;
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					success = true;
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					success = true;
				} else {
					success = false;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, with the URI appended for
				// remote items. Next comes describeItem of the playlist's current item, and last
				// the station name.
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += curItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					trackName = describeItem(ai);
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, StationNames.getName(this, iconResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				success = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				success = false;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				success = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				success = true;
				break;
			default:
				success = false;
				break;
		}
		if (!success) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position and player state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * For id 2, each section (artist, album, year, stream stats, description) is shown with its
	 * heading and divider only when its text is non-empty, and hidden otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out; scrolling
							// earlier would have no content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For id 3 the fetch depends on the item. A live stream runs StreamInfoTask when its
			// URL differs from lastUrl, and otherwise shows the dialog with empty info at once. An
			// asset runs AssetInfoTask, and anything else runs RemoteInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.TrackListener streamRequestListener = new StreamInfoTask.TrackListener() {
							@Override
							public final void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public final void onError(String url, int code) {
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamRequestListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Applies results in a posted runnable on the UI thread. The item's title is used
				// when the tag title is empty, and a null result leaves artist, album and year
				// empty.
				TrackInfoListener linkListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									String title = trackInfo != null ? trackInfo.title : null;
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(linkListener);
					trackInfoTask = assetInfoTask;
					try {
						String uri = item.uri;
						// assets may live in the playlist's folder
						String subfolder = playlist != null ? playlist.folder : null;
						if (subfolder != null && !"".equals(subfolder)) {
							uri = subfolder + "/" + uri;
						}
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(linkListener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is removed in a posted runnable that runs
			// after this method returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This is the storage step for setting a ringtone, notification or alarm sound. requestCode is
	 * 1, 2 or 3 and doubles as the permission request code; trackIndex is the track index.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		// Stored first, so the rationale dialog and onRequestPermissionsResult can pick up the
		// request after the asynchronous prompt.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int check = ContextCompat.checkSelfPermission(this, permission);
		if (check != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264135.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// permission denied
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
			return;
		}
		// already have permission
		switch (requestCode) {
			case 1:	// ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:	// notification sound
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:	// alarm sound
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * On a grant, the saved track index is set as the sound for the matching type. A denial sets
	 * nothing, and every path clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:	// ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:	// notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:	// alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * The manager service replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long expireAfterMillis) {
		String action = "com.dalroren.radio.al.alam.Radio264135.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Radio264135_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264135_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillis);
		this.startService(intent);
	}

	/**
	 * For expandable playlists, the persisted status decides the next step: EXPANDED triggers a
	 * new expansion, SAVED reloads the file with a 24-hour max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the stored value is saved as it is.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The "PLAYLIST_MODE" preference wins, and it must hold a ShuffleMode name, as setPlaylistMode
	 * writes it. Without it, the mode comes from the playlist, then the service, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPreferencesStore();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isGsmPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Also true when no TelephonyManager is available.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Publishes a skeleton playlist through setCurrentPlaylist, then asks the manager to expand
	 * the resource arrays and save the result to the JSON file. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264135_PlaylistManager.class);
		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264135/radio_playlist_1041433_437239_264135";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264135_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264135_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264135_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264135_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264135_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264135_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row (0 when none, for example in an empty list), the player
	 * state and the current track in this activity's private preferences. refreshPlaylistView
	 * scrolls back to "listIndex".
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * -1 means the text color is taken from the toolbar theme, and any other value is used as
	 * given. textColorAlt becomes the theme accent, and the play, pause and stop icons plus the
	 * title and time labels are tinted.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		this.textColorAlt = this.textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);
		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True only when a service is connected and its playlist is the same as this activity's. This
	 * gates transport commands and service broadcast handling.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The title is only set while titleView is still null, which playTrack and onStop force again.
	 * A position of -1 shows "0:00". When playing, the one-second progress tick is rescheduled,
	 * with earlier callbacks removed first so ticks do not stack.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrent()) {
			int pos;
			boolean active = audioService.hasTrack();
			if (active) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every second while the service is playing, on the seek bar when one is known
	 * and otherwise on the time label.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)".
	 * Remote items get their URI appended after a space, an item with no title uses its URI alone,
	 * and the result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem aItemName) {
		String trackName = "";
		if (aItemName != null) {
			String title = aItemName.title;
			if (title != null && title.length() > 0) {
				String artist = aItemName.artist;
				String album = aItemName.album;
				String year = aItemName.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackName = title + " (";
					if (hasArtist) {
						trackName = trackName + artist;
					}
					if (hasAlbum) {
						if (hasArtist) trackName = trackName + ", ";
						trackName = trackName + album;
					}
					if (hasYear) {
						if (hasArtist || hasAlbum) trackName = trackName + ", ";
						trackName = trackName + year;
					}
					trackName = trackName + ")";
				} else {
					trackName = title;
				}
				boolean shoutcastUrl = aItemName.isRemote();
				if (shoutcastUrl) {
					if (trackName.length() > 0) {
						trackName = trackName + " ";
					}
					trackName = trackName + aItemName.uri;
				}
			} else {
				String streamUrl = aItemName.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackName = aItemName.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Clears the task references at once and posts the UI work: remove the progress dialog, fill
	 * the fields, reset the scroll and show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// Compared by identity with the StreamInfo.empty() instance. For example, item "Station"
		// with song "Tune" gets the title "Station", a blank line, then "Tune".
		if (info != null && info != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			// One line each for online status (status not 0), current/unique listeners, peak
			// listeners, max listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A true argument while isPlayingCurrent() holds hides Play and shows Pause; any other case
	 * shows Play and hides Pause. Callers pass true for the playing and preparing states and false
	 * for paused and stopped.
	 */
	private void updateControls(boolean paused) {
		boolean ready = paused && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ready) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ready) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String currentTitle) {
		statusText = currentTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(currentTitle);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records a pending
	 * start, which onCreateOptionsMenu picks up.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// the menu item isn't there yet; start once the menu is created
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Publishes the current playlist as the manager's current one, then asks the manager to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		String action = "com.dalroren.radio.al.alam.Radio264135.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Radio264135_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264135_playlist.json");
		Radio264135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When the service's playlist does not match the activity's old one but is the same playlist
	 * as the new one, the service's current track is carried over. The service index is kept if it
	 * still points at the playing item; otherwise the item is looked up by identity, then by URI.
	 * For example, the item found at index 5 makes 5 current. The player state is copied and the
	 * new playlist is handed to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches((Object) playlist)) {
					// The service is playing a different playlist, so it is left untouched.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int svcCurrentTrack = svcPlaylist.getCurrentIndex();
					if (svcCurrentTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcCurrentTrack), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							svcCurrentTrack = newPlaylist.indexOf(serviceTrack);
							if (svcCurrentTrack == -1) {
								svcCurrentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							svcCurrentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(svcCurrentTrack)) {
						newPlaylist.setCurrentIndex(svcCurrentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String state = data.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				data.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name, because valueOf throws for
				// anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing and Playing show Pause and stop the blinking. Paused shows Play
					// and starts it. Stopped resets the seek bar and time and clears the title
					// unless it already shows the "no track" text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkRunner != null) {
							blinkRunner.start();	// paused
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControls(false);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = data.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = data.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = data.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. While stopped, a title other than "no
				// track" is blanked instead of replaced.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String errorMessage = data.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
				// no-op
			}
		}
	}

	/**
	 * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, and any other button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// permission denied
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant is needed to write system settings, so the answer is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		int okStr = android.R.string.ok;
		int cancelStr = android.R.string.cancel;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(okStr, listener)
				.setNegativeButton(cancelStr, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, and stores it under
	 * "PLAYLIST_MODE", which getPlaylistMode reads first. The menu path passes null and so shows
	 * no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * BIND_AUTO_CREATE creates AudioService if it is not running. The receivers are registered
	 * with LocalBroadcastManager, so they only see broadcasts sent within this app process.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register for broadcasts from AudioService
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers, and stops blinking,
	 * progress ticks and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio264135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkRunner.stop();

		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Dropping these references makes the next refresh look them up again and set the title
		// afresh.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A shared preferences file named by PLAYER_ID, unlike getPreferences, which is private to
	 * this activity and holds the list position.
	 */
	private SharedPreferences getPreferencesStore() {
		return getSharedPreferences(PLAYER_ID, MODE_PRIVATE);
	}

	private static final String PLAYER_ID = "com.dalroren.radio.al.alam.AudioActivity";

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * as is the ringtone type when isGsmPhone is false. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				String folder = playlist.folder;
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// cannot download a stream to set as ringtone
						String typeStr = getRingtoneTypeName(type);
						String cannotStreamMessage = getString(R.string.unable_to_set_live_stream, typeStr);
						Toast.makeText(this, cannotStreamMessage, Toast.LENGTH_LONG).show();
					} else {
						if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeStr = getRingtoneTypeName(type);
			String storageMessage = getString(R.string.unable_to_set_no_external_storage, typeStr);
			Toast.makeText(this, storageMessage, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int typenameResId;
		String typeStr;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typenameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typenameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typenameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		typeStr = getString(typenameResId);
		return typeStr;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background color is available, so the controls bar keeps its color; the text
		// color is still forwarded, where -1 means the theme color is used.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * LOADED and EXPANDED both swap in the manager's current playlist, keeping the old repeat mode
	 * (OFF when none) and the stored shuffle mode. NOT_LOADED starts an expansion, and ERROR stops
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist before the swap. It is true when the service
				// has no playlist or holds the same one, and in that case the new playlist is
				// handed to the service after the swap.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A freshly loaded playlist is written back to the file; the EXPANDED branch
					// skips this because the expansion already saves.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();    // paused
							}
						}
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.Radio264135.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name for valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps the playlist in afterwards, then scrolls to the
	 * saved "listIndex". The same auto-play rule as onServiceConnected follows, which only runs
	 * once a service is connected.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264135);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist cursor and looks the item up through the adapter, so an index the adapter
	 * cannot resolve sends nothing. Otherwise the playlist goes to the service and the play intent
	 * carries the index. titleView is cleared so the next refresh shows the new now-playing text,
	 * and the service is bound when needed.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

}
