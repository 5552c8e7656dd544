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
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that updateRecyclerAdapter passes to AudioListAdapter three times as this.
 */
public class Radio264115 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;

	// parent activities
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// saved state and intent keys
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Read together with KEY_AUTOPLAY_TRACK from the launching intent, and only when there is no
	 * saved state; a true value keeps autoPlayPending false, so opening the screen from the
	 * notification does not start track 0.
	 */
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Holds pendingTrack as a Parcelable so that a track-info lookup still running during
	 * recreation makes onCreate treat the dialog as showing.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView; onPrepareDialog scrolls back
     * to it once the description is laid out.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Stores startProgressWhenReady, so a refresh spinner that was waiting for the menu is shown
	 * again after recreation.
	 */
	private static final String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the
	 * GET_TRACK_INFO_DIALOG progress dialog also starts the info lookup from onPrepareDialog and
	 * is replaced by TRACK_INFO_DIALOG when results arrive.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu entries use these values as group ids and the playlist index as item id, so
	 * onContextItemSelected switches on getGroupId and reads the track from getItemId.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ADD_TO_QUEUE = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_SELECTED = 13;
	private static final int CONTEXT_MENU_PLAY_REMOTE = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_STOP_NOW = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Permission request codes that also pick the RingtoneManager type: 1 maps to TYPE_RINGTONE, 2
	 * to TYPE_NOTIFICATION and 3 to TYPE_ALARM in ensureStoragePermissionAndSet and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Activity-result code for the system write-settings screen; it differs from 1 to 3 so that
	 * onActivityResult can tell that flow apart from the ringtone codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Background color of the music controls; only onToolbarSwatchReady assigns it, and only when
	 * it receives a color other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so that no sync work outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog content, filled by updateTrackInfo or the TrackInfoListener in
	 * onPrepareDialog and rendered by onPrepareDialog; every field round-trips through the saved
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(GET_TRACK_INFO_DIALOG) and cleared
	 * when the result is shown, the fetch fails or the progress dialog is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream's uri in hasNewHtml; a match skips the status-page query and shows
	 * only the known info. Being volatile, writes to it are visible to every thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion by the playlist manager; such playlists are
	 * saved in onStop, reloaded or re-expanded in onRestart and get a refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; whichever of
	 * onServiceConnected and updateRecyclerAdapter first has both a playlist and a service
	 * consumes it and may start track 0.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu exists, and null again when the refresh item is removed;
	 * startRefreshAnimation then records startProgressWhenReady instead of expanding it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh should be shown before the menu exists; onCreateOptionsMenu replays it,
	 * and stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; OK and cancel clear it, and onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingCacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	int stationIndex = -1;
	/**
	 * Together with pendingRingtoneType this carries a ringtone request across the permission
	 * dialog, the system permission prompt and the write-settings screen, because those callbacks
	 * return only a request code; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index chosen in the context menu, which setAsRingtone receives as
	 * listItem; the RingtoneManager type itself comes from pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Re-read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused after that, so successive messages update one
	 * Toast.
	 */
	private Toast toast = null;

	/**
	 * Color for the control icons and labels; applyToolbarTheme overwrites both fields, and
	 * onCreate calls it with -1 to take the toolbar theme's text color.
	 */
	private int toolbarColorValue = -536870913;
	private int tintedToolbarColor = -536870913;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind a second time while a connection is still pending; onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * Gate the context menu entries and their handlers; in this class only shareEnabled and
     * shareVisible start true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility phase of the blinking time label; the blink runnable flips it on each tick.
     */
    private boolean labelBlinking = false;

	/**
	 * Created with no arguments when the activity is constructed, so it uses the main thread's
	 * Looper and the Runnables posted from lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launch intent's KEY_AUTOPLAY_TRACK extra; -1 means none, and it is
	 * reset to -1 once it has been handled so it runs once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs once the AudioService binding completes: it syncs the UI, reconciles the service's
	 * playlist with this activity's, then performs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service; the null checks below guard against
			// that reference yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Updates the labels first, then restarts the blinking label when the service is
			// paused on this activity's list, since onStop stopped the blink timer.
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Reconciles the two playlists: when the service already holds an equivalent non-empty
			// list, its instance replaces the activity's so the current index and state survive;
			// when it holds none or an empty one, the activity's list is handed over. A different
			// non-empty service list is left untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist service_playlist = audioService.getPlaylist();
					if (service_playlist != null && service_playlist.size() != 0) {
						if (playlist.isSamePlaylist(service_playlist)) {
							playlist = service_playlist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(service_playlist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// Autoplay may start only when the service is stopped, or paused on another
					// list. For example, returning to the screen while this same list is paused
					// gives mayAutoPlay false, so playback is not restarted.
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !sameList);
					// An explicit track from the launch intent takes precedence over
					// autoPlayPending and returns early; both flags are cleared whether or not a
					// track started, so the request is consumed once.
					if (autoPlayTrack >= 0) {
						if (mayAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					if (autoPlayPending) {
						if (mayAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; the audioService reference is left as it is.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Hands the cache service its two data files in this order as soon as it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264115_cache.dat");
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cache task is dropped with the connection.
			cacheBound = false;
			pendingCacheTask = null;
		}

	};

	/**
	 * Blinks the current-time label while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
        public final void run() {
			// labelBlinking starts false, so the first tick hides the label and the next shows it;
			// the stopping code sets VISIBLE directly and does not reset the phase.
			if (currentTimeView != null) {
				// toggle between showing and hiding
				currentTimeView.setVisibility(labelBlinking ? View.VISIBLE : View.INVISIBLE);
				labelBlinking = !labelBlinking;
			}
		}

	});

	/**
	 * Updates the seek bar and time label once per second while the service plays; it reposts
	 * itself only while isPlaying is true, so ticking ends when playback pauses or stops. It may
	 * be posted on either the seek bar or the time label, which is why onStop removes it from
	 * both.
	 */
	private Runnable progressRunnable = new Runnable() {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position yet, and the label shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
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
	 * Shows/hides buttons based on playback state.
	 * @param playing Whether playback is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when the service is playing this activity's list; while
		// another list plays, the play button stays visible. Both buttons are looked up lazily and
		// then cached.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the current time label.
	 * @param timeString The time to display in the format "m:ss".
	 */
	private void setCurrentTime(String timeString) {
		// Looked up lazily because onStop and playTrack clear some cached view fields and the
		// controls come from an inflated ViewStub.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Updates the track title below the seekbar.
	 * @param title
	 */
	private void setTrackTitle(String title) {
		// Recorded before the view lookup so the saved instance state keeps the text even when the
		// view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Checks whether the device has a phone service.
	 * @return
	 */
	private boolean hasPhoneService() {
		// Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE;
		// the context menu and setAsRingtone use it to refuse ringtones on devices without
		// telephony.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE intents that loadPlaylist, expandPlaylist
	 * and savePlaylist send to the playlist manager; the new list is taken from
	 * Radio264115_PlaylistManager.getCurrentPlaylist rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service adopts the new list
				// only if it holds none or holds the same list as before, so a service playing
				// some other list is not disturbed.
				boolean autoplay = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat and shuffle modes are read from the old playlist and the preferences
				// before the swap, then copied onto the loaded list so the user's choices carry
				// over.
				Playlist.RepeatMode rm = getRepeatModeOrOff();
				Playlist.ShuffleMode sm = getPlaylistMode();
			    Playlist loaded_playlist = Radio264115_PlaylistManager.getCurrentPlaylist();

				if (loaded_playlist != null) {
					playlist = loaded_playlist;
                    playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// Order matters: the list is first synced with the service's current track,
					// then shown in the adapter, then written back through savePlaylist.
					setCurrentPlaylistFromReceiver(playlist);
					updateRecyclerAdapter();
					savePlaylist();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
				return;

			} else if ("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the preset list from resources, whose
				// result comes back later as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, without a save here because expandPlaylist
				// asks the manager to save after expanding; the refresh spinner stops even when no
				// list came back.
				boolean autoplay = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode rm = getRepeatModeOrOff();
				Playlist.ShuffleMode sm = getPlaylistMode();
				Playlist expanded_playlist = Radio264115_PlaylistManager.getCurrentPlaylist();

				if (expanded_playlist != null) {
					playlist = expanded_playlist;
                    playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					setCurrentPlaylistFromReceiver(playlist);
					updateRecyclerAdapter();

					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;

			} else if ("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do

			} else if ("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must hold a PlaylistStatus constant name, as valueOf requires; only
				// ERROR_EXPANDING needs a reaction, which is stopping the spinner started by
				// expandPlaylist.
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
					switch (playlist_status) {
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Mirrors AudioService broadcasts onto the seek bar, time label, title and buttons; registered
	 * in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless the service is playing this activity's playlist, so
			// state from another list never reaches this screen.
			if (!isPlayingPlaylist()) {
				return;
			} else if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlaybackState constant, as valueOf
				// requires.
				switch (AudioService.PlaybackState.valueOf(state_name)) {
				// While preparing, the title already shows the now-playing text, the pause button
				// is shown, blinking stops and progress restarts at 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// The seek bar may have been cleared in onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it shows the no_track message, which is
					// left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// refreshPlaybackUi restarts the once-per-second progress ticks, which stop
				// themselves while not playing.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused shows the play button and makes the time label blink until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Redraws every row so the adapter can reflect the new playback state on the
				// current track.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as position 0.
				if (seekBar != null) {
					int seek_position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					setCurrentTime(TimeFormatter.format(seek_position));
				} else {
					int seek_position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seek_position));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// A null or empty text shows no_track. A non-empty text while the service is
				// stopped blanks the title, unless it currently shows no_track: with status "Song
				// A", a stopped service and new text "Song B", the title becomes empty.
				String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (title != null) {
                    if (title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
				setTrackTitle(title);

			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Lookup callbacks can run off the main thread, so the dialog work is posted to the handler;
	 * the pending fields are cleared at once so a cancel of the progress dialog in between no
	 * longer finds a task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {

				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll offset resets so a new track's info opens at the top.
					removeDialog(GET_TRACK_INFO_DIALOG);
					updateTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Fills the track info fields from the item and, for streams, from the stream's status info.
	 */
	private void updateTrackInfo(AudioItem item, StreamInfo info) {
		// Stream status counts only when info is not the StreamInfo.empty() instance, which is
		// compared by identity. With item title "Station" and song title "Song", the title becomes
		// "Station", two line separators, then "Song"; status is online whenever info.status is
		// non-zero.
		String nowShowing;
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			StringBuilder sb = new StringBuilder();

			// status
			sb.append(getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline));

			// listeners
			sb.append(newline).append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));

			// peak listeners
			sb.append(newline).append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners)));

			// max listeners
			sb.append(newline).append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners)));

			// bitrate
			sb.append(newline).append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate)));

			nowShowing = sb.toString();
		} else {
			// Without stream info, only the item title and description are shown.
			trackInfoTitle = item.title;
			nowShowing = "";
		}
		trackInfoShoutcast = nowShowing;
		// Artist, album and year are always cleared so values from an earlier file track do not
		// leak into a stream's dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Checks whether the given address has not been marked as returning bad HTML.
	 */
	private boolean hasNewHtml(String uri) {
		// A null uri returns false, so a live stream with no uri skips the status-page query and
		// shows only the known info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the file at the path the cache service reports.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

    /**
     * Creates the adapter once and swaps the list into it afterwards, restores the scroll position
     * saved by savePlaybackState, then runs the same autoplay rule as onServiceConnected.
     */
    private void updateRecyclerAdapter() {
		if (playlistRecycler == null) {
			return;
		}
		if (playlistRecycler.getAdapter() == null) {
			playlistRecycler.setAdapter(new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio264115));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(playlist);
			}
		}

		// Uses this activity's own preferences, where savePlaybackState writes "listIndex"; 0
		// means the top when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// Autoplay needs both a playlist and a bound service; when either is missing the pending
		// flags stay set for onServiceConnected to handle.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else {
				// With no track from the intent and nothing pending, there is nothing to do.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			// Cleared after either branch, whether or not a track actually started.
			autoPlayPending = false;
		}
	}

	/**
	 * A shared preferences file under a fixed name holds PLAYLIST_MODE and REPEAT_MODE, unlike
	 * getPreferences, which is private to this activity and holds list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving one.
		if (playlistExpandable && !Radio264115_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Teardown runs in the reverse order of onStart: cancel the sync, unbind the service,
		// unregister the three local receivers, then stop the blinking and progress callbacks.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();
		// progressRunnable may be queued on either view, so both are cleared.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a spinner that was waiting for the menu is not
		// replayed.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability check to the shared ParentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// The music controls inside this layout start as a ViewStub that onCreate inflates.
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Stores the pending request and checks for storage permission.
	 * If the app has permission, it sets the track as ringtone. If the app does not
	 * have the permission, it requests authorization. The system handles the permission
	 * request and returns the result.
	 */
	private void ensureStoragePermissionAndSet(int permissionRequestCode, int ringtoneType) {
		// The pair is stored first because the permission callbacks return only the request code.
		// Three paths follow: explain and ask, ask directly, or, with storage permission already
		// granted, set the sound at once.
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the explanation dialog comes first; OK asks with
			// the stored code, and Cancel, back or an outside touch clear the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							/* (non-Javadoc)
							 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
							 */
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio264115.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							/* (non-Javadoc)
							 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
							 */
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}

						}
				);
				return;
			} else {
				// Without a rationale the request goes straight to the system, and
				// onRequestPermissionsResult completes it with the stored index.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
				return;
			}
		}
		// Maps the request code to the RingtoneManager type; for example REQUEST_SET_ALARM, which
		// is 3, sets the track as the alarm sound. Any other code does nothing.
		switch (permissionRequestCode) {
		case REQUEST_SET_RINGTONE:
			setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION:
			setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM:
			setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		// Clears the pending pair only after the request has been completed synchronously.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the pending request and displays a dialog asking for the permission to modify
	 * system settings. On confirmation the system settings screen is opened and the result
	 * is handled in onActivityResult.
	 */
	private void showWriteSettingsPermission(int permissionRequestCode, int ringtoneType) {

		// The pair is stored before the dialog so onActivityResult can resume the request after
		// the settings screen.
		pendingRequestCode = permissionRequestCode;
		pendingRingtoneType = ringtoneType;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the write-settings page for this app
							// specifically.
							intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

							// the request is continued in onActivityResult
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
					 */
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				}
		);
	}

	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) there is no runtime write-settings permission, so it counts
		// as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that switches on which; the cancel listener covers back
		// presses and outside touches.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// canWriteSettings is checked again instead of trusting resultCode; when it is granted,
		// the request goes on to the storage permission step with the saved pair.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				// Without the permission the request is dropped.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults array, as for an interrupted request, counts as denied.
		boolean hasStoragePermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (hasStoragePermission) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			if (hasStoragePermission) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (hasStoragePermission) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;

		// Codes other than the three ringtone requests go to the superclass.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Expands the preset playlist into a PlaylistManager-controlled playlist.
	 * This is an asynchronous operation, so the activity needs to wait for
	 * a broadcast to signal completion before continuing.
	 */
	private void expandPlaylist() {
		// Puts a skeleton playlist carrying only path, id and modes into the manager, then asks
		// the manager service to fill it from the four resource arrays and save it; the result
		// arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING.
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264115_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264115/radio_playlist_1041433_437239_264115";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Expansion always starts with repeat off; the receiver copies the previous repeat mode
		// back afterwards.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264115_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264115_track_files);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264115_track_titles);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264115_track_descriptions);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264115_track_types);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264115_playlist.json");
		// Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// now wait until the expand intent is broadcast back to the main app
		startRefreshAnimation();
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;

	/**
	 * Loads the playlist from local storage; if it cannot be loaded, it is expanded
	 * from the pre-configured list.
	 * @param maxAgeInMillis
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// The manager decides from maxAgeInMillis whether the stored file can be used and answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 instead of a day while
		// track info is showing or being fetched.
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.action.LOAD", null,
				this, Radio264115_PlaylistManager.class);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264115_playlist.json");
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(serviceIntent);
	}

	/**
	 * Saves the playlist to local durable storage.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.action.SAVE", null,
				this, Radio264115_PlaylistManager.class);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264115_playlist.json");
		// The intent carries only the file name, so the list to save goes through the manager's
		// current playlist, which is set before the service starts.
		Radio264115_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Precedence: the saved PLAYLIST_MODE preference, then the current playlist's mode, then the
	 * service's, then SEQUENTIAL when none of these exist. A saved value must be a ShuffleMode
	 * constant name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatModeOrOff() {
		// Falls back to OFF when there is no playlist or its mode is unset.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message == null || message.length() <= 0) {
			return;
        }
		if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
        if (toast != null) {
		    toast.setText(message);
		    toast.show();
        }
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, which may be the same
	 * object, and persists it with commit, which writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The service gets the repeat mode through its setter; the activity's list and the shared
	 * preference are updated directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * False when either side is missing; otherwise it asks the playlist whether the service holds
	 * the same list.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Selects the given track and asks the audio service to play it.
	 */
	private void playTrack(int index) {
		// The local current index moves even when nothing is played, so the list still shows the
		// selection.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
		// Playback is requested only when the adapter has an item at that index and a service is
		// bound.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The service is started with its play action and the index before any binding, and is
			// handed this playlist first so the index refers to it.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view makes refreshPlaybackUi write the service's
			// now-playing text, because it sets the title only when that field is null.
			trackTitleView = null;
			// When not yet bound, the UI refresh is left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setAsRingtone(int listItem, int ringtoneType) {
	    // Checks run in this order: external storage mounted, a playlist, a valid item, not a live
	    // stream, and, for TYPE_RINGTONE only, a phone service; each failure shows a long toast
	    // and stops.
	    if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(listItem) ? playlist.getItem(listItem) : null;
				if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
					}

					// The item, its folder and the type go to SetRingtoneService, which reports
					// through the broadcasts SetRingtoneReceiver listens for.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selected);
					setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Maps the three RingtoneManager types to their display names for the error toasts; every
	 * caller in this class passes one of those three.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resourceId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), so
	 * updateRecyclerAdapter can scroll back; the playlist's player state and current index are
	 * saved alongside.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
        }
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
        }
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
			    editor.commit();
			}
		}
	}

	private void applyToolbarTheme(int toolbarColor) {
		// -1 means no color was supplied, so the text color of the toolbar theme is used; if that
		// theme attribute resolves to 0, the previous value stays.
		if (toolbarColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.toolbarColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.toolbarColorValue = toolbarColor;
		}
		// The tinted variant starts equal to the base color and becomes the theme's accent color
		// when the theme exists.
		this.tintedToolbarColor = this.toolbarColorValue;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
					this.toolbarColorValue);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's color while keeping its alpha shape.
			playButton.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
            titleView.setTextColor(this.toolbarColorValue);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarColorValue);
        }
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// Only a real color (not -1) changes the controls' background; the title color is handed
		// to applyToolbarTheme, where -1 means falling back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
            }
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264115_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is created first because onStart and onStop register and
		// unregister through it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264115_activity_title);

		// Swaps the placeholder for the radio controls layout; with NO_ID, the inflated root keeps
		// the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
            }
		}
		// Play, pause and stop are wired here and handled in onClick.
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

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip full relayouts.
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		// This local copy also turns true when a track-info lookup was pending, which makes the
		// playlist load below use a maximum age of 0 instead of one day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				showingTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restores the last title text so the label does not flash empty after rotation.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			// Restores the refresh-related flags and the expandable flag together, since the
			// branch below does not recompute them after recreation while a load is running.
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay an autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When no load is running, the expandable flag decides between an asynchronous load
		// through the manager and a playlist built right away from the resource arrays.
		if (!Radio264115_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio264115_track_types, R.array.Radio264115_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? MILLISECS_PER_DAY : 0L);
			} else {
				// Non-expandable lists are built here from the same four arrays, with repeat off
				// and the stored shuffle mode, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264115/radio_playlist_1041433_437239_264115";
				expander = expander.fromResources(this, R.array.Radio264115_track_files,
						R.array.Radio264115_track_titles,
						R.array.Radio264115_track_descriptions,
						R.array.Radio264115_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateRecyclerAdapter();
			}
		} else {
			// A load already running continues; only on a fresh start are the flags recomputed,
			// and the spinner is requested, waiting for the menu if needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio264115_track_types, R.array.Radio264115_track_files);
				needRefreshAction = playlistExpandable;
			}
            if (Radio264115_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

    	// The default display's rotation is read when the screen is created.
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
	        displayRotation = display.getRotation();
    	}
		// Applies the theme's text color to the controls until onToolbarSwatchReady supplies
		// another.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled so its callback does not try to show a dialog on a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		// The service reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are revisited: status EXPANDED re-expands from resources, SAVED
		// reloads with a one-day maximum age, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264115_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A pending lookup is stored so onCreate can treat the dialog as showing.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View tiView = trackInfoView.findViewById(R.id.scrollview);
			if (tiView != null) {
				trackInfoScrollY = tiView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);

		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Spinner, refresh-item and expandable flags are saved so onCreate can restore them
		// without recomputing.
		savedInstanceState.putBoolean(KEY_REFRESH_IN_PROGRESS, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The content view is inflated each time the dialog is created and kept in
			// trackInfoView, which onPrepareDialog fills.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	return new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        			/* (non-Javadoc)
        			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
        			 */
        			@Override
                    public final void onClick(DialogInterface dialog, int which) {
        				// OK and cancel both clear the flag so the dialog is not considered open
        				// after recreation.
        				showingTrackInfo = false;
        			}
    	    	}
				)
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {

    	    		/* (non-Javadoc)
    	    		 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
    	    		 */
    	    		@Override
                    public final void onCancel(DialogInterface dialog) {
    	    			showingTrackInfo = false;
    	    		}

    	    	}
				)
    			.create();

		// Indeterminate progress shown while an info lookup runs; the lookup itself starts in
		// onPrepareDialog.
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

    			/* (non-Javadoc)
    			 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
    			 */
    			@Override
                public final void onCancel(DialogInterface dialog) {
    				// Cancelling stops the task and removes the managed dialog, so the next
    				// request builds a fresh one.
    				if (pendingTask != null) {
    					pendingTask.cancel(true);
    					pendingTask = null;
    					pendingTrack = null;
    					removeDialog(GET_TRACK_INFO_DIALOG);
    				}
    			}
    		});
    		return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called every time a managed dialog is shown, so the info dialog is refilled and, for
		// GET_TRACK_INFO_DIALOG, a new lookup starts.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Each section (artist, album, year, stream status, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden completely
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the description has been laid out;
						// before that the scroll range may not yet cover the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
				        	scrollView.post(new Runnable() {

				        		/* (non-Javadoc)
				        		 * @see java.lang.Runnable#run()
				        		 */
				        		@Override
                                public final void run() {
				        			scrollView.scrollTo(0, trackInfoScrollY);
				        	    }

				        	} );
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case GET_TRACK_INFO_DIALOG: {
			// Works on a local copy of pendingTrack; live streams query their status page, and
			// file tracks read their tags.
			final AudioItem loadingTrack = pendingTrack;
			if (loadingTrack != null) {
				if (loadingTrack.type.isLiveStream()) {
					// query the stream's status page unless it was marked as bad
					if (hasNewHtml(loadingTrack.uri)) {
						// Kept in pendingTrack while the query runs, so it survives recreation and
						// the cancel listener can find it.
						pendingTrack = loadingTrack;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {

							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(loadingTrack, info);
							}

							@Override
							public void onError(String url, int code) {
							}

						});
						pendingTask = task;
						task.execute(new String[] { loadingTrack.uri });
					}
					// no status page query is needed, so just display the known info
					else {
						// A stream whose uri matches lastBadHtml, or has no uri, shows its known
						// info without a query.
						showTrackInfo(loadingTrack, StreamInfo.empty());
					}
				} else {
					pendingTrack = loadingTrack;
					// Tag results are applied on the main thread; a null info yields empty artist,
					// album and year, and the stream-status section is cleared.
					TrackInfoListener infoHandler = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
										trackInfoTitle = loadingTrack.title;
										trackInfoShoutcast = "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = loadingTrack.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}

								});
							}
						}

					};

					// read the tags from the bundled asset or from the remote file
					if (loadingTrack.isAsset()) {
						// Assets are opened through AssetManager.openFd; the task reads the tags
						// from that descriptor.
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						pendingTask = task;
						try {
							String uri = loadingTrack.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: folder "music" and uri
							// "a.mp3" give "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the dialog still appears with the
							// title and description only.
							ioe.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(loadingTrack, null);
									}

								});
							}
						}
					} else {
						// Any other track is read from its uri by the remote task.
						RemoteInfoTask task = new RemoteInfoTask(infoHandler);
						pendingTask = task;
						task.execute(new String[] { loadingTrack.uri });
					}
				}
			}

			// no pending track
			else {
				// With nothing to look up, the progress dialog is removed on the next loop pass
				// rather than while it is being prepared.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);
						}

					});
				}
			}
			break;
		}
		}
	}

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when there is no item to collapse.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		startProgressWhenReady = false;
	}

	/**
	 * Updates the labels, progress and buttons for the playing track.
	 */
	private void refreshPlaybackUi() {
		// Does nothing unless the service is playing this activity's list.
		if (audioService == null || !isPlayingPlaylist()) {
			return;
        }
		if (audioService.hasTrack()) {
			// The title is written only when the cached view was cleared, as after onStop or
			// playTrack; otherwise the broadcast-driven title is kept.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			setCurrentTime(position != -1 ?
					TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// Removing before posting keeps at most one pending tick on this view.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		} else {
			setCurrentTime("0:00");
		}
		// The buttons follow the service's playing state, again limited to this activity's list
		// inside updatePlayPauseButtons.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareVisible) {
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

		// The refresh item exists only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Gets the description to use for a track showing title, album, artist and year, if available.
	 * @param item The item to describe.
	 * @return The description.
	 */
	private String buildTrackDescription(AudioItem item) {
		// Appends whichever of album, artist and year are non-empty in parentheses: title "T" with
		// album "A" and year "Y" gives "T (A, Y)", and with only artist "R" it gives "T (R)".
		// Remote items add their uri after a space, and an item without a title is described by
		// its uri alone; the result is wrapped in the listening_to string.
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				int albumLength, artistLength;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                albumLength = album != null ? album.length() : 0;
				artistLength = artist != null ? artist.length() : 0;
				int yearLength = year != null ? year.length() : 0;
				if (albumLength > 0 || artistLength > 0 || yearLength > 0) {
					title += " (";
					if (albumLength > 0) {
						title += album;
						if (artistLength > 0) {
							title += ", " + artist;
						}
						if (yearLength > 0) {
							title += ", " + year;
						}
                    } else if (artistLength > 0) {
                        title += artist;
                        if (yearLength > 0) {
                            title += ", " + year;
                        }
                    } else if (yearLength > 0) {
                        title += year;
                    }
					title += ")";
				}
				description = title;
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;

			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handled items set processed; anything left unhandled, including both shuffle entries, is
	    // also passed to the superclass.
	    boolean processed = false;
	    Intent intent;
	    switch (item.getItemId()) {

	    // This entry only shows a toast saying there is no current track.
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
	    	break;

	    // Share prefers the service's now-playing text and the remote uri of its current item,
	    // then the playlist's current item, then the station name when the text is still empty.
	    case R.id.share:
	    {
	    	String description = "";
	    	if (audioService != null && audioService.hasTrack()) {
	    		String title = audioService.getNowPlayingText();
	    		if (title != null && title.length() > 0 &&
	    				!title.equals(getString(R.string.no_track))) {
	    			description = getString(R.string.listening_to, title);
	    		}
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null && currentItem.isRemote()) {
	    			if (description.length() > 0) {
	    				description += " ";
	    			}
	    			description += currentItem.uri;
	    		}
	    	} else if (playlist != null) {
	    		if (playlist.getCurrentIndex() != -1) {
		    		AudioItem currentItem = playlist.getCurrentItem();
		    		description = buildTrackDescription(currentItem);
	    		}
	    	}
	    	if (description.length() == 0) {
	    		String stationName = StationNames.getName(this, stationIndex);
	    		description = getString(R.string.listening_to, stationName);
	    	}
	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    	shareIntent.setType("text/plain");
	    	shareIntent.putExtra(Intent.EXTRA_TEXT, description);
	    	startActivity(shareIntent);
	    	processed = true;
	    	}
	    	break;

	    // Stop goes through a service intent rather than a direct call, and only when a service is
	    // bound.
	    case R.id.stop:
	    	if (this.audioService != null) {
	    		intent = new Intent(audioService.getStopAction(),
	    				null, this, this.audioService.getClass());
	    		startService(intent);
	    	}
	    	processed = true;
	    	break;

	    // Repeat entries need a playlist; without one they fall through to the superclass.
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		processed = true;
	    	}
	    	break;

	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		processed = true;
	    	}
	    	break;

	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		processed = true;
	    	}
	    	break;

	    // Shuffle entries leave processed false, so after the mode changes the item is also
	    // offered to the superclass.
	    case R.id.shuffle_mode_off:
	    	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;

	    case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;

	    // Refresh saves the scroll position and player state, then rebuilds the list from
	    // resources through the playlist manager.
	    case R.id.refresh:
	    	savePlaybackState();
	    	expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio",
                    "Refresh",
                    "Radio264115");

	    	processed = true;
	    	break;
	    }

	    if (!processed) {
	    	if (!super.onOptionsItemSelected(item)) {
	    		return false;
	    	}
	    }
		return true;
	}

	@Override
	protected void onPause() {
		// Saves list position and player state each time the activity loses focus.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is re-read here because the preference can change while the activity is
		// stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3; serviceBinding blocks a second bind until
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// All three receivers are registered with LocalBroadcastManager, so they get only
		// in-process broadcasts; each is created only when onStop has cleared it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264115.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Uses whatever service reference is still held; onServiceConnected refreshes again once
		// the binding completes.
		refreshPlaybackUi();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current
	 * track selected when the service already plays an equivalent list.
	 */
	private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
		// Hands a newly loaded list to the service while keeping the service's current track
		// selected; when the service holds some other list, that list is left untouched and
		// nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The receiver has already stored newPlaylist in the playlist field, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or outside the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the adapter shows the
				// same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Play sends the current index, or 0 without a playlist, after handing the list to the
		// service; pause and stop need a bound service.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio",
							"Play",
							"Radio264115");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new  Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new  Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next go through it; otherwise
				// only the local selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				switch (getRepeatModeOrOff()) {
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

	/*
	 * Called when an item is clicked.
	 */
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
        }

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio",
				"Play",
				"Radio264115");
	}

	/*
	 * Fills the context menu of a list item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry carries the index as item id; only valid indices get a menu, and the ringtone
		// entry also needs a phone service.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set by onCreateItemContextMenu; -1 goes straight to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
            Intent serviceIntent;
		    AudioItem selected;

			switch (item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioTrack = playlist.getItem(index);
					if (audioTrack != null) {
						audioTrack.type.isLiveStream();
						// Showing the progress dialog makes onPrepareDialog start the lookup for
						// pendingTrack.
						pendingTrack = audioTrack;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				return true;

			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs the write-settings permission first; storage
					// permission is checked after it in ensureStoragePermissionAndSet.
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
					} else {
						showWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
					}
				}
				return true;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, index);
					} else {
						showWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
					}
				}
				return true;

			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(REQUEST_SET_ALARM, index);
					} else {
						showWriteSettingsPermission(REQUEST_SET_ALARM, index);
					}
				}
				return true;

			// Shares the item's description as plain text; the station name is used if the
			// description is empty.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						selected = playlist.getItem(index);
						if (selected != null) {
							String description = buildTrackDescription(selected);
							if (description.length() == 0) {
								String stationName = StationNames.getName(this, stationIndex);
								description = getString(R.string.listening_to, stationName);
							}
					    	intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, description);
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
				return true;

			// Only downloadable, non-live items can be downloaded and then played.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    	// Each PendingIntent gets a distinct request code from
                    	// RequestCodes.next(), so the play and load intents do not replace one
                    	// another.
                    	int code = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // the cache service starts this intent once the download completes
                        serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                        	serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

						// The play intent also carries the manager prefix and a pending load
						// intent for this playlist's file, so the service can reload the list
						// before playing the downloaded track.
						serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264115_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
						Intent loadIntent = Radio264115_PlaylistManager.createLoadIntent(this, "Radio264115_playlist.json");
						serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, code, serviceIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                		null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            // break, unlike return, leads to the play analytics event below.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

			// Queues the item for download without autoplay, directly or through a DOWNLOAD
			// intent.
			case CONTEXT_MENU_ADD_TO_QUEUE:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selected.uri);
                        } else {
                            serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                            		null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;

			// Cancels the download for the item's uri, and only when the cache service is bound.
			case CONTEXT_MENU_DOWNLOAD_SELECTED:
                if (playlist != null && audioCacheService != null) {
					AudioItem queued_selected = playlist.getItem(index);
					if (queued_selected != null) {
						audioCacheService.cancelDownload(queued_selected.uri);
					}
                }
                return true;

			// Both play entries play the chosen index and then log the play event.
			case CONTEXT_MENU_PLAY_REMOTE:
			case CONTEXT_MENU_PLAY_CACHED:
				playTrack(index);
				break;

			// Pause and stop apply only when the item is the current track of the list the service
			// is playing.
			case CONTEXT_MENU_PAUSE_PLAYBACK:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			case CONTEXT_MENU_STOP_PLAYBACK:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			// Stops the service when the item is the current track; either way a bound cache
			// service resets the item's progress to 0 and the rows are redrawn.
			case CONTEXT_MENU_STOP_NOW:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean clearedStreamQueue = false;
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						clearedStreamQueue = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						clearedStreamQueue = true;
					}
					if (clearedStreamQueue) {
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached file, directly or through a DELETE intent.
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem delete_selected = playlist.getItem(index);
					if (delete_selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(delete_selected.uri);
						} else {
							serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", delete_selected.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}

			// Reached only through the break cases: download-and-play with a pending intent, and
			// the two play entries.
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio",
					"Play",
					"Radio264115");

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files
	 * and the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Read throughout doInBackground, so it must be set before execute.
		 */
		Radio264115 activity;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// Runs on a background thread and reads the activity's playlist, services and cached
			// files.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Cached files count only on Wi-Fi, and queued downloads resume only where
				// downloads are allowed.
				boolean cacheEnabled = NetworkState.isWifi();
				boolean queueEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service plays another list, streamingTrack is AudioItem.empty() and
					// the per-item playback block below is skipped, because it requires
					// currentTrack.
					boolean currentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem streamingTrack = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
	                    }

						String trackUri = item.uri;
						boolean itemMatchesStream = item.isSameAs(streamingTrack);
						// A cached flag is dropped when caching is off or the file is gone; a
						// DOWNLOADED entry becomes cached when its file exists on Wi-Fi, or is
						// reset to NONE otherwise.
						if (activity.audioCacheService.containsItem(trackUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.markCached(trackUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.markCached(trackUri, true);
								} else {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are queued again where allowed; a PLAYING or STREAMING
							// mark on any item other than the one streaming from this list becomes
							// STOPPED.
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!currentTrack || !itemMatchesStream)) {
								activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The item the service is playing is marked STREAMING or PLAYING, or
						// PAUSED when paused; in any other state it is skipped.
						if (currentTrack && itemMatchesStream) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(trackUri, playState);
							changed = true;
						}
					}
				} else {
					// Without a service only the cached and downloaded flags are reconciled.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
	                    }

						String trackUri = item.uri;
						if (activity.audioCacheService.containsItem(trackUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.markCached(trackUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.markCached(trackUri, true);
								} else {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled() {
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the rows are redrawn only when something changed and the
			// task was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
