/*
 * Shows a list of radio stations and drives playback of it through a bound AudioService: it offers
 * play, pause, stop, previous and next controls, plus per-row context actions for track info,
 * sharing, downloading and setting a device sound. On create it either builds the playlist
 * straight from resource arrays or asks Radio264227_PlaylistManager to load or expand it. In that
 * second case the playlist arrives later through PlaylistManagerReceiver, which replaces the
 * playlist field and pushes it to the service. onStart binds the service and registers three local
 * broadcast receivers, and onStop undoes each of these and stops the progress ticker and the time
 * blink. Service broadcasts only update the screen while the service holds this playlist. Track
 * info is fetched by a background task started when the progress dialog is prepared, and its text
 * survives recreation through the saved-instance bundle.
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

/**
 * Implements the transport-button click listener and the adapter's row click and context menu
 * callbacks, so every user action on the list and the controls is routed back into this activity.
 */
public class Radio264227 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Context menu group ids. onCreateItemContextMenu adds entries under these groups with the
	 * track index as the item id, and onContextItemSelected dispatches on the group. The ringtone,
	 * notification and alarm ids also serve as runtime permission request codes, which
	 * onRequestPermissionsResult switches on.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int DOWNLOAD_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CLEAR_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_ITEM_GROUP_ID = 15;
	private static final int PAUSE_ITEM_GROUP_ID = 16;
	private static final int STOP_ITEM_GROUP_ID = 17;
	private static final int REMOVE_ITEM_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	/**
	 * Managed dialog ids, built in onCreateDialog and filled in onPrepareDialog. Preparing the
	 * progress dialog is what starts the track info fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen; its result is handled in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	/**
	 * Launch intent extras read in onCreate: an int index of a track to start, and a boolean that
	 * turns off auto-play on load.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String AUTOPLAY_FROM_NOTIFICATION = "fromNotification";

	private static boolean enabledFlag = true;

	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker analyticsHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	/**
	 * Set by playerServiceConnection on connect and cleared only in onDestroy, so it can outlive
	 * the binding between onStop and the next onStart. Almost every player action null-checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private SyncCacheTask loadTask;
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog. It is filled by setTrackInfo or the TrackInfoListener
	 * and saved in the instance bundle, so the dialog can be rebuilt after recreation without
	 * fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
	 * saved, so a recreated activity treats track info as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Value reported by the StreamInfoTask error callback. isNewHtml compares a stream uri against
	 * it, and when they match the dialog shows empty info instead of running StreamInfoTask again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist has to be expanded by the playlist manager. It decides
	 * whether onCreate loads, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. It is consumed by
	 * whichever of onServiceConnected or updateTrackList first sees both a playlist and a service.
	 */
	private boolean autoPlayOnLoad;
	private boolean resumedFromConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, held only while needRefreshAction keeps it in the menu; it is null
	 * before the options menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can apply it. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible. The dialog's OK button and cancel clear
	 * it, and it is saved so the dialog is restored after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It is replaced whole when the playlist manager reports a load or
	 * expansion, and it is swapped for the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheConnectionLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to StationNames.getName to build share text when an item yields no text of its own.
	 */
	int listeningFallbackId = -1;

	/*
	 * Tracks which permission is currently being requested and for which item.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Both fields stay -1 when no request is pending and are reset to -1 together when a request
	 * completes or is declined.
	 */
	private int pendingPermissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast, which then reuses the same Toast for every message.
	 */
	private Toast toast = null;
	/**
	 * The toolbar text and accent colours; applyToolbarTheme overwrites both, so the initial value
	 * holds only until it runs.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * bindRequested stops onStart from binding a second time while a bind is still pending. onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches that decide which context menu entries are offered, and whether selecting
	 * them does anything.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Keeps the share action in the options menu, always shown on the toolbar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink runnable applies to the time text on its next tick; it flips on every
	 * tick.
	 */
	private boolean timeVisibilityToggle = false;

	/**
	 * Bound to the thread that constructs the activity. Runnables posted from the info task
	 * callbacks therefore show and remove dialogs there.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;
	/**
	 * Index from the AutoPlayTrack extra, or -1. It is reset once playback has been attempted so a
	 * reconnect does not replay it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, reconciles this playlist
	 * with the service's, and runs any auto-play that is still pending.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The checks below allow for the binder's reference yielding no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshing before the playlist checks makes the controls reflect whatever the
			// service is already doing for this playlist.
			refreshPlayerUi();

			// A paused session blinks the time as soon as the screen reconnects, matching what the
			// Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist without starting playback. If the service
				// already holds the same playlist, the activity takes the service's instance
				// instead, so both share one current index and state, and the adapter is pointed
				// at that instance.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// An explicit AutoPlayTrack index wins over plain auto-play on load. Both are
				// cleared so that a reconnect does not start playback again. Either plays only if
				// the service is stopped, or paused while holding a playlist other than this one.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with the service paused on another playlist, mayPlay is true and the
				// requested track starts. With the service paused on this playlist, mayPlay is
				// false and resuming is left to the user.
				boolean mayPlay = audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (autoPlayTrackIndex >= 0) {
					// AutoPlayTrack extra is present
					if (mayPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it passes two cache file names to the cache service, through selectFile and
	 * requestLoad.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264227_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheConnectionLoader = null;
		}
	};

	/**
	 * Each tick toggles the current time between visible and invisible, which is the blink shown
	 * while paused. stopTimeBlink stops it and makes the time visible again.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
				timeVisibilityToggle = !timeVisibilityToggle;
			}
		}
	});

	/**
	 * Self-rescheduling one-second ticker that copies the service position into the seek bar and
	 * the time text. It re-posts itself only while the service is playing, so it ends by itself on
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentMs = audioService.getPosition();
					// A position of -1 means there is none. It is still passed to the seek bar,
					// while the text falls back to 0:00.
					if (currentMs != -1) {
						seekBar.setProgress(currentMs);
						setCurrentTimeText(formatTime(currentMs));
					} else {
						seekBar.setProgress(currentMs);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						/*
						 * Schedule next update
						 */
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar, only the time text is updated, and the next tick is
					// posted on that text view instead.
					int currentMs = audioService.getPosition();
					if (currentMs != -1) {
						setCurrentTimeText(formatTime(currentMs));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						/*
						 * Schedule next update
						 */
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for an item: the title with any album, artist and year in
	 * brackets, plus the uri for remote items. Without a title, the uri alone is used. The
	 * description always goes through the listening_to format, even when the item is null and the
	 * description is empty.
	 */
	private String buildListeningToText(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album comes first, then artist, then year, joined by ", " inside one pair of
				// brackets. Example: title Live, no album, artist A and year 1999 give "Live (A,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Remote items also get their uri after a space, so the shared text carries the
				// stream address.
				if (item.isRemote()) {
					description = title;
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				} else {
					description = title;
				}
			} else {
				// Without a title, the description falls back to the uri, and stays empty if that
				// is missing too.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Gets storage write permission before setting a device sound. The type and index are parked
	 * in the pending fields, and the group id doubles as the request code, so
	 * onRequestPermissionsResult can finish the job. When permission is already granted, it acts
	 * at once and clears the pending fields.
	 */
	private void requestRingtonePermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user first sees a confirm dialog. OK
			// starts the real request, while the other button or a cancel drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264227.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// Maps the group id to the RingtoneManager type; any other value does nothing.
			switch (ringtoneType) {
				case RINGTONE_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Loads the playlist from a JSON file.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Only queues the load on the playlist manager service. The result arrives later as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		// maxAgeMillisecs travels as an extra, and onCreate passes 0 when track info is being
		// restored.
		Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.action.LOAD", null,
				this, Radio264227_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264227_playlist.json");
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Clears the pending fetch state at once, then posts the swap from the progress dialog to the
	 * info dialog through uiHandler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the cached progress dialog, so the next showDialog for it
					// builds a fresh one.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real stream info, the title gains the
	 * current song and a status block is built from the listener counts and bitrate. With null or
	 * the empty info, only the item title is used. Artist, album and year are always blanked, so
	 * the dialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast = "";
		// The empty case is detected by reference comparison with StreamInfo.empty().
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item title Station with song Tune gives "Station", a blank line, then
			// "Tune", because two separators are inserted.
			trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle())
					: item.title;
			// A non-zero status reads as online, and zero as offline.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcast += newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sets the new playlist mode for the playlist and saves it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// The mode is written to this playlist and to the service's playlist, which may be the
		// same object. It is also written to the shared preferences, which getPlaylistMode reads
		// first.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the saved mode is in place before the toast
				// appears.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the new repeat mode for the playlist and saves it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// Unlike shuffle, the service is told through its setRepeatMode method rather than by
		// writing to its playlist directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. A cancel
	 * without a button press goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause instead of play only when the caller reports playing and the service holds this
	 * playlist; playback of another playlist leaves play visible. Buttons are looked up lazily
	 * because they come from the controls stub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean playingMaybe) {
		boolean playingThisPlaylist = playingMaybe && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from the last failing value. A null uri always counts
	 * as not new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	private static String formatTime(int ms) {
		return TimeFormatter.format(ms);
	}

	/**
	 * On OK, opens the system write-settings screen for this package. The pending type and index
	 * stay set until onActivityResult, which retries requestRingtonePermission if access was
	 * granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected when
	 * the playlists match.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound and a new playlist exists.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match this screen's, the new one replaces
				// it only if it is the same playlist. Otherwise the method returns and the service
				// keeps playing its own list untouched.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by equality
					// and then by uri. Example: the service plays X at index 2 and X now sits at
					// 5, so the new current index becomes 5. If X is gone, the index stays -1 and
					// is not applied.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist carries the service's current playback state before it is
				// handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means no colour was supplied, so the text colour comes from the toolbar
	 * theme attribute; if there is no such theme, the previous toolbarTextColor stays. The accent
	 * colour starts as the text colour and is then recomputed from the same theme. SRC_IN tints
	 * the play, pause and stop icons while keeping their shape.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}

		toolbarAccentColor = toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
					toolbarTextColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the audio item specified by the index as the ringtone.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream and, for the ringtone type, that the device has telephony.
		// Each failure shows a long toast and stops. Only then is SetRingtoneService started with
		// the item, the playlist folder and the type.
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't be a streaming URL
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily. onStop does not clear currentTimeView, so the same view is
	 * reused across restarts.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Plays the audio item selected.
	 *
	 * @param index 0-based position of the item to play.
	 */
	private void playTrack(int index) {
		// The current index moves first, even if no item or service is found below.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The item is read through the adapter rather than the playlist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist before the play intent, so TRACK_INDEX refers to
				// this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitleView makes refreshPlayerUi write the now-playing text again,
				// since it only sets the title when that view is null.
				trackTitleView = null;
				// Without a binding, it binds with the same intent, so onServiceConnected
				// refreshes the controls; when bound, it refreshes at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * statusText records the text even when the view cannot be found, so the title is still saved
	 * and restored.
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
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three sound types.
	 */
	private String getRingtoneTypeName(int type) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264227_activity_title);
	}

	/**
	 * Gets the event name to send to analytics.
	 */
	private static String getAnalyticsEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a bare playlist description and hands it to the manager through the static
	 * setCurrentPlaylist. It then asks the manager service to fill it from the four resource
	 * arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED, and
	 * updateRefreshMenu shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio264227_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264227/radio_playlist_1041433_437239_264227";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The activity's class name becomes the playlist id.
		expander.id = getClass().getName();
		Radio264227_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264227_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264227_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264227_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264227_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264227_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call and afterwards only hands it the current playlist. It
	 * then scrolls to the row saved by savePrefsState and, if the service is bound, performs any
	 * pending auto-play.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio264227));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/*
		 * Restore list position
		 */
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the first row when no position has been saved yet.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Might still be null if called early
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Uses the same rule as onServiceConnected: only a stopped service, or one paused on
			// another playlist, is started. Both auto-play requests are consumed in this block.
			if (autoPlayTrackIndex >= 0) {
				// AutoPlayTrack extra is present
				boolean playlistIsDifferent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistIsDifferent)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else	if (autoPlayOnLoad) {
				boolean playlistIsDifferent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistIsDifferent)) {
					playTrack(0);
				}
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * A named preference file for the playback modes, kept apart from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, then the playlist's own mode, then the service's, and finally
	 * SEQUENTIAL. setPlaylistMode stores shuffleMode.name(), which valueOf turns back into the
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				mode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen, whatever its
	 * playback state. Most broadcasts and several controls are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Forces the time visible after stopping, since the blink may have left it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkAnimator != null && currentTimeView != null) {
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkAnimator != null) {
			blinkAnimator.start();
		}
	}

	/**
	 * Zeroes the seek bar, looking it up again if onStop cleared it, and shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Before API 23 (M), write-settings access needs no runtime grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE rules
	 * it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is filled only while
	 * trackTitleView is unresolved, so callers null that field to force an update. When playing,
	 * any queued ticker is removed before reposting, so only one progressUpdater chain runs.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentMs = audioService.getPosition();
				setCurrentTimeText(currentMs != -1 ? TimeFormatter.format(currentMs) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative indexes are ignored. The play analytics event is logged after playTrack, whether or
	 * not playback actually started.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264227");
	}

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back. Track info
	 * is offered only for a real item, and the ringtone entry only on devices with telephony. The
	 * remaining entries follow their allowed flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(RINGTONE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return analyticsHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: if access is now granted and a request is pending,
	 * the storage permission step runs next; otherwise the request is dropped. Every code also
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and resumes from its current index, or from
			// 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ?
						playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264227");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds this playlist. Otherwise
			// only the local cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
			// getPlaylistMode.
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
			// as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is not a track index, so the item goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// The sound entries first need write-settings access on API 23 and later, then storage
			// permission. Each step is skipped when its access is already held.
			case RINGTONE_GROUP_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_GROUP_ID, index);
					}
				}
				break;

			case NOTIFICATION_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, index);
					}
				}
				break;

			case ALARM_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_GROUP_ID, index);
					} else {
						requestWriteSettingsPermission(ALARM_GROUP_ID, index);
					}
				}
				break;

			case PLAY_GROUP_ID:
			case PLAY_ITEM_GROUP_ID:
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264227");
				break;

			// Download applies only to downloadable, non-live items. With the cache service bound,
			// the uri is queued directly; otherwise a DOWNLOAD intent starts the service with
			// autoplay off.
			case DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Download-and-play wraps a PLAY intent for AudioService in a PendingIntent for the
			// cache to use as its autoplay action. The intent carries the index, player type,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
			// file.
			case DOWNLOAD_PLAY_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes from RequestCodes.next() stop a later
							// download-and-play from matching an earlier PendingIntent and reusing
							// its stale extras.
							int nonce = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
									Radio264227_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							Intent reloadIntent = Radio264227_PlaylistManager.createLoadIntent(this,
									"Radio264227_playlist.json");
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, nonce,
									playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								// Returning here skips the analytics event.
								return true;
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264227");
						}
					}
				}
				break;

			case CLEAR_GROUP_ID:
				// Clear cancels a download only when the cache service is bound; there is no
				// intent route.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case DELETE_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case PAUSE_ITEM_GROUP_ID:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case STOP_ITEM_GROUP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case REMOVE_ITEM_GROUP_ID:
				// Remove stops playback when the row is the current track, and resets the cached
				// progress for its uri to 0 when the cache is bound. The list is redrawn only if
				// one of these happened.
				if (audioService != null && playlist != null) {
					boolean remove = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						remove = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						remove = true;
					}
					if (remove) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case TRACK_INFO_GROUP_ID:
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;

			case SHARE_GROUP_ID:
				// Falls back to the station name when the item yields no text. A missing playlist
				// or item is reported with a toast, and nothing is sent.
				if (shareAllowed) {
					int errorMessage;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String description = buildListeningToText(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										StationNames.getName(this, listeningFallbackId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							errorMessage = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						errorMessage = R.string.error_no_playlist;
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264227_activity_title);

		// The transport controls live in a ViewStub inflated here, so the buttons can only be
		// found after this point.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Just in case something goes wrong
				stub.setVisibility(View.GONE);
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

		// Later code uses recyclerView without null checks, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True while the track info dialog is shown or its info is still being fetched
		boolean trackInfoPending = false;
		// Restores the track info and refresh state. The managed-dialog machinery re-shows open
		// dialogs, and onPrepareDialog resumes a fetch for trackInfoItem.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			// A saved in-flight item means the progress dialog was up, so track info counts as
			// pending even if the info dialog was not showing.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
			// The last title is shown again right away, before the service reconnects.
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		boolean autoPlayTrack = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means none.
			autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			autoPlayTrack = intent.getBooleanExtra(AUTOPLAY_FROM_NOTIFICATION, false);
		}
		// Auto-play on load happens only for a fresh start that did not come from a notification;
		// recreation never auto-plays.
		autoPlayOnLoad = (savedInstanceState == null) && !autoPlayTrack;

		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON with a maximum age of 86400000 ms (24 hours), or 0 while track info is being
		// restored. A plain playlist is built straight from the resource arrays and shown at once.
		if (!Radio264227_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264227_track_types,
					R.array.Radio264227_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMs = !showingTrackInfo && !trackInfoPending ?
						86400000L : 0L;
				loadPlaylist(maxAgeMs);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Radio264227/radio_playlist_1041433_437239_264227";
				expander = expander.fromResources(this,
						R.array.Radio264227_track_files,
						R.array.Radio264227_track_titles,
						R.array.Radio264227_track_descriptions,
						R.array.Radio264227_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateTrackList();
			}
		} else {
			// A load is already running, so its broadcast will deliver the playlist; only the
			// flags are set here, and progress is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264227_track_types,
						R.array.Radio264227_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264227_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the text colour from the toolbar theme; onToolbarSwatchReady may apply
		// a real colour later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog once. The info dialog's content is kept in trackInfoView, so
		// onPrepareDialog and onSaveInstanceState can reach it.
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog fetchingDialog = new ProgressDialog(this);
				fetchingDialog.setMessage(getString(R.string.getting_track_info));
				fetchingDialog.setIndeterminate(true);
				fetchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and forgets the item, so a recreated activity
						// will not resume it.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG); // Remove from dialogs cache
						}
					}
				});
				return fetchingDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed when
		// shareMenuVisible is false.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a progress request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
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
		// Cancels a running info task and drops the item and service references; unbinding already
		// happened in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// The shuffle entries change the mode but report unhandled, so the superclass also
			// sees them.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// The repeat entries need a playlist; without one, the item goes to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.refresh:
				/*
				 * Save (and persist) the current state before expanding the list.
				 */
				savePrefsState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264227");
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri for remote items. Without a track it describes the playlist's
			// current item, and as a last resort the station name.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += shareItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildListeningToText(playlist.getCurrentItem());
					}
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							StationNames.getName(this, listeningFallbackId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}
		// An unhandled item goes to the superclass, and true is returned only when the superclass
		// handled it.
		if (!handled) {
			boolean handledByParent = super.onOptionsItemSelected(item);
			if (handledByParent) {
				return true;
			}
		}

		return (handled);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are written on every pause; updateTrackList scrolls
		// back to the saved row.
		savePrefsState();

		resumedFromConfigChange = false;
	}

	private void savePrefsState() {
		// Saves the first fully visible row, or 0 when there is none, plus the playlist's state
		// and current track, in the activity's private preferences.
		if (layoutManager != null) {
			// Save list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		// Runs on every showDialog. For the info dialog it fills each section; for the progress
		// dialog it starts the right background fetch for trackInfoItem.
		if (id == TRACK_INFO_DIALOG) {
			// Skipped unless the dialog is meant to be showing and its content view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title shows the track_has_no_title text instead.
					text.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section below follows one rule: a non-empty value shows its heading, line
				// and text, otherwise all three are GONE.
				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the pending layout, and
						// only the description section does it.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Live streams use StreamInfoTask unless their uri matches the last failure, in which
			// case empty info is shown. Other items read tags, with AssetInfoTask for bundled
			// assets and RemoteInfoTask for the rest.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.TrackListener infoListener =
								new StreamInfoTask.TrackListener() {
									@Override
									public void onStreamInfo(StreamInfo streamInfo) {
										showTrackInfo(item, streamInfo);
									}

									@Override
									public void onError(String html, int code) {
										// The failing value is remembered, so the next request for
										// the same uri shows empty info at once.
										lastBadHtml = html;
									}
								};
						StreamInfoTask task = new StreamInfoTask(infoListener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener infoListener =
							new TrackInfoListener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									pendingTask = null;
									trackInfoItem = null;
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						pendingTask = task;
						try {
							String fileUrl = item.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder music and uri a.mp3 open music/a.mp3.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileUrl = audioFolder + "/" + fileUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileUrl);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed, posted so it happens
				// after preparation returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request codes are the context menu group ids. On a grant, the parked item is set as
		// the matching sound type, and the pending fields are cleared afterwards for every code.
		switch (requestCode) {
			case RINGTONE_GROUP_ID:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_GROUP_ID:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_GROUP_ID:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's saved status decides what happens: an expanded
		// list is expanded again, and a saved list is reloaded with a 24-hour maximum age. Any
		// other status leaves the list alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264227_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the views
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets resumedFromConfigChange, which the next onPause clears.
		resumedFromConfigChange = true;

		// Must call super class so it can save things
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS, progressWhenReady);
		savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to AudioService once per start, with bindRequested blocking repeats while a bind
		// is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not already registered, and onStop unregisters
		// and nulls it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever the service holds, in case it is still bound from
		// earlier.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving one.
		if (playlistExpandable && !Radio264227_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopTimeBlink();

		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// These views are cleared so they are looked up again after a restart, and the next
		// refreshPlayerUi rewrites the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means no swatch colour, so the controls background is unchanged; the text
		// colour is applied either way.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows progress on the refresh action, or remembers to do so once the
	 * refresh action is available.
	 */
	private void updateRefreshMenu() {
		// progressWhenReady ends up false whenever the item exists, so a later menu rebuild does
		// not apply the progress again.
		boolean startProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	private void hideRefreshProgress() {
		// Collapses the action view if there is one and drops any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.action.SAVE", null,
				this, Radio264227_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264227_playlist.json");
		// The playlist goes through the manager's static setCurrentPlaylist, and only the file
		// name travels as an extra.
		Radio264227_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen updates. Loaded and expanded playlists replace
	 * the current one, a failed load falls back to expansion, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playWhenReady is decided before the playlist field is replaced, so it compares
				// against the old list: the service adopts the new one if it held nothing or held
				// the old one.
				boolean playWhenReady = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playWhenReady = true;
				}

				// A loaded playlist keeps the current repeat mode and gets the current shuffle mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager's static current playlist carries the result.
				Playlist current = Radio264227_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist may return early for a service holding another
					// playlist, so the setPlaylist below covers the empty-or-same case recorded
					// earlier.
					updateServicePlaylist(playlist);

					updateTrackList();
					// The loaded playlist is saved again with the repeat and shuffle modes just
					// applied.
					savePlaylist();

					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved copy could be loaded, so the list is built again by expansion from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// The same takeover as the loaded case, except nothing is saved here, because the
				// expand request asked the manager to save, and the refresh progress is hidden
				// afterwards.
				boolean playWhenReady = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playWhenReady = true;
				}

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist current = Radio264227_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					updateTrackList();

					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.dalroren.radio.al.alam.Radio264227.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant, and only ERROR_EXPANDING
				// changes the screen.
				String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects AudioService broadcasts on this screen; each one is ignored while the service holds
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf rejects
				// anything else.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
				switch (audioState) {
					// Stopped resets the time and buttons, and blanks the title unless it already
					// shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing runs refreshPlayerUi, which restarts the one-second ticker.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused keeps the position as is and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// Preparing shows the new now-playing text and a zeroed position, with pause
					// visible while the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// Update track list icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek broadcasts update the position directly, without waiting for the ticker.
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(formatTime(seek));
				} else {
					int seek = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(seek));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. A non-empty text arriving while the service is
				// stopped blanks the title instead, unless statusText is null or already no_track.
				String newText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					}
				}

				setTrackTitle(newText);
			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with the player, returning whether any record changed. It reads the activity through its
	 * radio field.
	 */
	final class SyncCacheTask extends AsyncTask<Object, Object, Object> {
		Radio264227 radio;

		@Override
		protected Object doInBackground(Object... params) {
			boolean modified = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean networkCacheEnabled = NetworkState.isWifi();
				boolean wifiConnected = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					boolean currentPlaylist =
							radio.playlist
									.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentAudioItem = null;
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of a current item.
					if (currentPlaylist) {
						currentAudioItem = radio.audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}

					int trackCount = radio.playlist.size();
					// isCancelled is checked on each step, so cancelling the task ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean sameItem = item.isSameAs(currentAudioItem);

							if (radio.audioCacheService.containsItem(key)) {
								CacheItem cached = radio.audioCacheService
										.getItem(key);
								if (cached.cached) {
									boolean inCache = false;
									// The file is checked only when NetworkState.isWifi() is true;
									// otherwise inCache stays false. Example: a record marked
									// cached whose file is gone is unmarked. A DOWNLOADED record
									// whose file exists is marked cached, and one whose file is
									// gone falls back to NONE.
									if (networkCacheEnabled) {
										// Check local file and set state
										if (radio.audioCacheService != null
												&& cached.fileName != null
												&& cached.fileName.length() > 0) {
											inCache = new File(
													radio.audioCacheService
															.getFilePath(cached.fileName))
													.exists();
										}
									}
									if (!inCache) {
										radio.audioCacheService
												.markCached(key, false);
										modified = true;
									}
								} else {
									// Check local file and set state
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										boolean inCache = false;
										if (networkCacheEnabled) {
											// Check local file and set state
											if (radio.audioCacheService != null
													&& cached.fileName != null
													&& cached.fileName.length() > 0) {
												inCache = new File(
														radio.audioCacheService
																.getFilePath(cached.fileName))
														.exists();
											}
										}
										if (inCache) {
											radio.audioCacheService
													.markCached(key, true);
										} else {
											radio.audioCacheService
													.setItemStatus(key,
															CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}

								CacheItem.CacheState state = cached.state;
								// QUEUED records of downloadable, non-live items are queued again
								// when NetworkState.isDownloadAllowed() is true. PLAYING or
								// STREAMING records for any row other than the current track
								// become STOPPED.
								if (wifiConnected
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											radio.audioCacheService
													.queueDownload(item.uri);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !sameItem)) {
									radio.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track's record is set to STREAMING, PLAYING or PAUSED to
							// match the service, and a stopped service leaves it untouched.
							if (currentPlaylist && sameItem) {
								AudioCacheService service = null;
								CacheItem.CacheState state = null;
								if (radio.audioService.isPlaying()) {
									boolean isStreamCache = radio.audioService.isStreaming();
									if (isStreamCache) {
										service = radio.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = radio.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (radio.audioService.isPaused()) {
									service = radio.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}

								if (service != null) {
									service.setItemStatus(key, state);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run and play states are left as they
					// are.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (radio.audioCacheService.containsItem(key)) {
								CacheItem cached = radio.audioCacheService
										.getItem(key);
								if (cached.cached) {
									boolean inCache = false;
									if (networkCacheEnabled) {
										// Check local file and set state
										if (radio.audioCacheService != null
												&& cached.fileName != null
												&& cached.fileName.length() > 0) {
											inCache = new File(
													radio.audioCacheService
															.getFilePath(cached.fileName))
													.exists();
										}
									}
									if (!inCache) {
										radio.audioCacheService
												.markCached(key, false);
										modified = true;
									}
								} else {
									// Check local file and set state
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										boolean inCache = false;
										if (networkCacheEnabled) {
											// Check local file and set state
											if (radio.audioCacheService != null
													&& cached.fileName != null
													&& cached.fileName.length() > 0) {
												inCache = new File(
														radio.audioCacheService
																.getFilePath(cached.fileName))
														.exists();
											}
										}
										if (inCache) {
											radio.audioCacheService
													.markCached(key, true);
										} else {
											radio.audioCacheService
													.setItemStatus(key,
															CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			// The result is boxed as an Object because that is the task's result type.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Refreshes the track list if any cache state was changed.
		 */
		@Override
		protected void onPostExecute(Object object) {
			Boolean modified = (Boolean) object;
			if (!isCancelled() && modified) {
				// The whole list is redrawn, so every row picks up its new cache state.
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
