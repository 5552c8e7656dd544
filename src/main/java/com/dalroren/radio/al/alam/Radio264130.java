/*
 * Shows a radio station's track list and controls playback by sending action intents to a bound
 * AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio264130_PlaylistManager to load it. onStart binds the service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so each
 * callback rechecks playlist, audioService and the cached views for null. Playlist load and expand
 * results come back through PlaylistManagerReceiver, which swaps in the new playlist and syncs it
 * into the service. Long-pressing a row can set the track as a ringtone, notification or alarm
 * sound after permission checks, share text about it, drive the cache service, or open a track
 * info dialog that background tasks fill in.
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

public class Radio264130 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * isParentReachable asks this shared checker whether the parent activity can be reached with
	 * the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Passed to StationNames.getName to build the share fallback text when there is nothing to
	 * describe.
	 */
	int appNameResId = -1;

	/**
	 * These fields back the track info dialog (id 2). onPrepareDialog shows a section only when
	 * its field is non-empty. They are written to the saved-state bundle so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's description ScrollView. It is read from the live view in
	 * onSaveInstanceState and reapplied in onPrepareDialog, and it is reset to 0 whenever new info
	 * is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;  // Subview inside the dialog's view
	AudioItem trackInfoItem;     // Audio item to show details about
	TrackInfoTask trackInfoTask; // Task to get track metadata
	/**
	 * Holds the URI of the last live stream whose info request failed with code -1 or -3, and is
	 * compared by isNewHtml so the next request for that URI shows empty info instead of fetching
	 * again. Being volatile, a write made on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml; // Last HTML that did not parse

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled. It is
	 * saved across recreation, and onCreate passes a load max age of 0 while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * playlistExpandable is true when the resource track list needs the playlist manager to expand
	 * it. refreshNeeded decides whether the refresh menu item exists. progressPending remembers
	 * that the refresh animation was requested before the menu item existed.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean progressPending;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and is null again whenever
	 * refresh is not needed.
	 */
	private MenuItem refreshMenuItem;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;

	/**
	 * Filled from the binder in onServiceConnected. onServiceDisconnected only clears
	 * serviceBound, so the reference can outlive the connection until onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set before bindService is called and cleared in onStop. It stops onStart and playTrack from
	 * issuing a second bind while the first has not connected yet.
	 */
	private boolean serviceBinding = false;
	private boolean configRetained;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means no pending request. Otherwise it holds the request code and list position of a
	 * ringtone (1), notification (2) or alarm (3) action that is waiting for a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color values applied by applyTrackColor; they hold these defaults until a theme or toolbar
	 * swatch supplies a color.
	 */
	private int trackColor = 0xdfffffff;
	private int tintedColor = 0xdfffffff;
	/**
	 * Each flag gates both the matching context menu entry and its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * autoPlayPending asks for track 0 to play on a fresh launch that did not come from the
	 * notification. autoPlayTrack holds a specific index from the "AutoPlayTrack" extra, and -1
	 * means none. Whichever of onServiceConnected or updatePlaylistView runs with both the
	 * playlist and the service available consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean shuffleMenuVisible = true;
	private int rotation = -1;
	/**
	 * Flipped on each blinker tick, so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity. Runnables posted from
	 * task callbacks therefore change dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheSyncTask cacheSyncTask;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Once the service is connected, refreshes the controls and then reconciles the two playlists.
	 * If the service already holds a non-empty playlist that is the same as this one, the activity
	 * adopts the service's instance so its current index and state show in the list. If the
	 * service holds no playlist, or an empty one, it is given this activity's playlist. A
	 * different non-empty playlist in the service is left alone.
	 */
	private ServiceConnection activityConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A paused track on this playlist makes the time text blink until playback resumes or
			// stops.
			if ((audioService != null) && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				// If the service is already playing a matching playlist, use that one
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launch intent wins over the generic auto-play of track 0.
				// Either one plays only when the service is stopped, or is paused on another
				// playlist; by && precedence the paused test covers just that second case. Both
				// flags are cleared whether or not anything played.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects its file before asking it to load this
	 * activity's cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Request to load the cache file
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio264130_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping trackInfoLoader here ties its lifetime to the cache connection.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick sets the time view to the current blinkVisible state and then inverts it, so the
	 * text shows on one tick and hides on the next.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { public void run() {
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}});

	// Code to run repeatedly on every second when service is playing to keep the progress
	// indicator updated
	private Runnable progressUpdater = new Runnable() {
		// Shows the service position and posts itself again after 1000 ms while the service
		// reports playing, so the chain stops on its own once playback ends. A position of -1 is
		// shown as "0:00". When the seek bar is missing, the repost goes through timeCurrentView
		// instead.
		public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Repeat update if the service is still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				// Repeat update if the service is still playing
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}};

	/**
	 * Build the "listening to" text for a track: title with artist, album and year if known,
	 * followed by the URI for remote tracks.
	 */
	private String describeTrack(AudioItem item)
	{
		// The title gets a parenthesised detail list in artist, album, year order, with only the
		// known parts. For example, title "Song" with artist "A" and year "1999" gives "Song (A,
		// 1999)", album "B" alone gives "Song (B)", and year alone gives "Song (1999)". For a
		// remote item, a space and the URI follow. With no title only the URI is used, and the
		// result is always wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Set a track as ringtone, notification or alarm sound once storage permission is granted,
	 * asking for the permission first if needed.
	 */
	private void setMediaWithPermission(int requestCode, int trackIndex)
	{
		// The request code and track are stored first because the rationale dialog's button
		// handler and onRequestPermissionsResult read them back from the fields. The permission
		// request reuses the request code, so the result callback can map it to a media type.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without PERMISSION_GRANTED, the request code and track stay pending until the
		// permission result arrives.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio264130.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes map to SetRingtoneService types: 1 to ringtone 1, 2 to notification 2, and
		// 3 to alarm 4. Passing 3 straight through would make getMediaTypeName throw.
		switch (requestCode) {
		case 1:
			setTrackAsMedia(trackIndex, 1);
			break;
		case 2:
			setTrackAsMedia(trackIndex, 2);
			break;
		case 3:
			setTrackAsMedia(trackIndex, 4);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
	 * milliseconds, and onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000, one
	 * day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.action.LOAD", null, this,
				Radio264130_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264130_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing the task and item first keeps onSaveInstanceState from storing a finished
		// request as still pending. The dialog work is posted to the handler. removeDialog(3)
		// discards the progress dialog, so the next showDialog(3) builds a new one and triggers
		// onPrepareDialog again.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to both the activity's playlist and the service's playlist, which may be
	 * different objects. It is then stored under PLAYLIST_MODE by enum name, which
	 * currentShuffleMode reads back with valueOf. Menu callers pass a null message, so no toast
	 * appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * The service gets the mode through its setter and the local playlist through its field; the
	 * mode is then stored under REPEAT_MODE by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Fill the track info fields from the item and, for live streams, from the stream status
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		// For a live stream with real info, the title becomes the item title, a blank line, then
		// the current song title when there is one, and the status block lists online state,
		// current and unique listeners, peak, maximum and bitrate on separate lines. A null or
		// StreamInfo.empty() info gives just the item title and an empty status. Artist, album and
		// year are blanked either way, so onPrepareDialog hides those sections.
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back or touching outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when the service is playing this activity's playlist. When both
		// buttons exist, exactly one of play and pause is visible; each button is looked up lazily
		// and cached.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path it resolves to
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for a non-null value that differs from the last URI whose stream info request failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * On API 23 and up, setting system sounds needs the special write-settings grant, which only
	 * the system settings screen can give. The OK button opens that screen for this package with
	 * request code 50, and onActivityResult picks the pending action back up. Cancelling clears
	 * the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(intent, 50);
					return;
				}
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hand a newly loaded playlist to the service, keeping the track the service is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service has no playlist, the new one is simply handed over. If the service's
		// playlist does not match the activity's, the new one is used only when it is the same
		// playlist. Its current index is then set to the track the service is on, found by the
		// service's index if that still points at the current item, otherwise by item and then by
		// URI. The service's playback state is copied over so list rows show it.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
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
	 * One Toast is kept and its text replaced, so rapid taps update the visible message instead of
	 * queueing a new toast each time.
	 */
	private void showToast(String message)
	{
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

	private void applyTrackColor(int color)
	{
		// A color of -1 means take the text color from the toolbar theme. If that theme is
		// missing, trackColor keeps its previous value. tintedColor is the theme's accent derived
		// from trackColor.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				trackColor = color;
			}
		} else {
			trackColor = color;
		}
		tintedColor = trackColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), trackColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape and alpha but replaces its pixels with the given
			// color.
			playView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(trackColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(trackColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Start the service that sets a track as ringtone (1), notification sound (2) or alarm sound (4).
	 */
	private void setTrackAsMedia(int trackIndex, int type)
	{
		// Checks run in this order, and each failure shows its own toast: external storage
		// mounted, playlist present, valid index, item not a live stream, and for a ringtone a
		// telephony radio. The item, the playlist folder and the type are then handed to
		// SetRingtoneService, which reports back through SetRingtoneReceiver broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear it, unlike the title
	 * view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The playlist index is moved even if the adapter has no row at that index or the service
		// is missing, in which case nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// startService keeps the service running beyond any binding, and the extra tells it
			// which track to start.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi, below or in
			// onServiceConnected, look it up again and show the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, activityConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setStatusText(String text)
	{
		// statusText is kept so onSaveInstanceState can restore the title after recreation, and so
		// state broadcasts can tell whether it still shows the no_track text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Valid types are 1 (ringtone), 2 (notification) and 4 (alarm). Any other value, including the
	 * request code 3, throws IllegalArgumentException.
	 */
	private String getMediaTypeName(int type)
	{
		int resId;
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String analyticsEventName() {
		// Get type of activity in lowercase
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the playlist manager a playlist shell with this activity's id and modes through its
	 * static current-playlist slot, then asks it to fill the shell from the four resource arrays
	 * and save it to the JSON file. The refresh animation runs until an EXPANDED broadcast or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264130_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio264130/radio_playlist_1041433_437239_264130";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio264130_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264130_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264130_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264130_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264130_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264130_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as click and context menu listener;
	 * later calls only swap in the current playlist. The list scrolls to the position saved by
	 * savePlaybackState, 0 if none.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264130));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Same auto-play rule as onServiceConnected. It runs here as well because the playlist and
		// the service connection can arrive in either order, and whichever comes second must start
		// playback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity getPreferences file used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority order is the saved preference, then the playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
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
	 * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
	 * 0. It also saves the playlist's player state and current index. Nothing is saved while the
	 * layout manager is null.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Gate for most UI updates: the service's broadcasts and state only affect this screen while
	 * it plays a playlist that is the same as this activity's.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// The view is made visible again because the blinker may stop on a tick that left it
		// hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 the write-settings grant did not exist, so it counts as held.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, such
	 * as a device without a phone radio, blocks ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh action view shows the animation. With no menu item yet,
	 * progressPending is set so onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu item is not ready yet, start once it is created
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * The seek bar is looked up lazily because onStop clears it.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is refreshed only when
	 * the cached view was cleared, as playTrack and onStop do.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing pending callbacks before posting keeps repeated calls from starting
					// parallel updater chains, which would each reschedule themselves and update
					// twice as often.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static slot, because the intent carries only the
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.action.SAVE", null, this,
				Radio264130_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264130_playlist.json");
		Radio264130_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Process click on item in list.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) return;
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264130");
	}

	/**
	 * Construct the context menu for an entry in the list
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the list position, which
		// onContextItemSelected decodes. A null item still gets the ringtone, sound and share
		// entries, just with a generic header and no track info entry. The ringtone entry also
		// needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Set as ringtone, alarm, or notification if enabled
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264130_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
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
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen. If the grant now holds, the
		// stored action is retried, which may still need the storage permission. If not, the
		// pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Play sends the playlist's current index, or 0 with no playlist. Prev and next go to the
		// service only while it plays this playlist; otherwise they just move the list's own
		// cursor and redraw the rows, without starting playback.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264130");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the same priority
				// lookup used for playlists.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores the list position as the item id and the action as the group
		// id. An id of -1 belongs to some other menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 first check the write-settings grant and then the storage permission,
		// keeping the position pending through both steps. Group 4 shares the describeTrack text,
		// or a station-name message if that text is empty.
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info popup
			if (playlist != null) {
				// The position is used as given. The context menu only creates entries for a valid
				// index.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setMediaWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setMediaWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setMediaWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						String shareMessage = description.length() == 0
								? getString(R.string.listening_to, StationNames.getName(this, appNameResId)) : description;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 11:
			// Cache and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Builds a PLAY intent for AudioService that also carries the playlist id, the
					// manager prefix, the title and a PendingIntent that reloads the JSON
					// playlist, so the service can rebuild the list on its own. It is wrapped in a
					// PendingIntent and handed to the cache download to fire when the download
					// finishes. Each PendingIntent gets its own request code from
					// RequestCodes.next(), so it does not match and reuse an earlier one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// Intent to start playing once the download is done
					Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
							Radio264130_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
					}
					Intent loadIntent = Radio264130_PlaylistManager.createLoadIntent(this, "Radio264130_playlist.json");
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoAction = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoAction == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound it is called directly; otherwise the same
					// request goes out as a DOWNLOAD intent with the URI, the auto-play flag and
					// the PendingIntent as extras.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, autoAction);
					} else {
						Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoAction);
						startService(downloadIntent);
					}
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264130");
				}
			}
			break;
		case 12:
			// Cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Queues the download without auto-play, using the bound cache service if
					// there is one and a DOWNLOAD intent otherwise.
					if (cacheService != null) {
						cacheService.queueDownload(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			// Cancel cache request
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio264130");
			break;
		case 16:
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the service is playing, so a long-press on another row cannot stop unrelated
			// playback.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			// Remove from cache
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete cache file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes through the bound cache service, or through a DELETE intent when it
					// is not bound.
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls are inflated into the ViewStub before the buttons are looked up, because
		// the play, pause and stop views come from that layout.
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264130_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		// The restore keys must match those written in onSaveInstanceState, including
		// "LastBad7Html" and "GettingTrackInfo". A saved trackInfoItem means an info request was
		// in progress, which later selects a load max age of 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The auto-play extras apply only to a fresh launch. A recreated activity leaves both
			// cleared so rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is idle, an expandable list is loaded from the saved JSON, with a
		// one-day max age unless track info is being shown or fetched; otherwise the playlist is
		// built directly from resources and shown at once. While the manager is busy, its
		// broadcast will deliver the playlist, and the refresh animation reappears if it is
		// expanding.
		if (!Radio264130_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264130_track_types,
					R.array.Radio264130_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio264130/radio_playlist_1041433_437239_264130";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio264130_track_files,
						R.array.Radio264130_track_titles,
						R.array.Radio264130_track_descriptions,
						R.array.Radio264130_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both refreshNeeded and playlistExpandable to the
				// same result.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264130_track_types,
						R.array.Radio264130_track_files);
			}
			if (Radio264130_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyTrackColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info. Its OK button and cancel both clear showingTrackInfo, so
		// recreation does not reopen it. Dialog 3 is the indeterminate progress shown while info
		// is fetched; cancelling it stops the running task and removes the dialog so the next
		// request builds a new one.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case 3:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// When shuffleMenuVisible, the share item is forced into the toolbar with its icon;
		// otherwise it is removed. The refresh item is kept only when refreshNeeded, and a refresh
		// requested before the menu existed starts its animation here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shuffleMenuVisible) {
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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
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
		// The info task is cancelled so its result no longer arrives, and the service reference is
		// dropped at the end of the lifecycle.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to the superclass. The shuffle items set handled to
		// false even after applying the mode, so the superclass also sees them.
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264130");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
		{
			// While the service has a track, the share text uses its now-playing text, skipped
			// when it is only the no_track placeholder, followed by the URI for a remote item.
			// Otherwise it describes the playlist's current item. An empty result falls back to
			// the station name.
			String shareMessage = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (shareMessage.length() > 0) {
						shareMessage = shareMessage + " ";
					}
					shareMessage = shareMessage + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = describeTrack(playlist.getCurrentItem());
			}
			String text = shareMessage.length() == 0
					? getString(R.string.listening_to, StationNames.getName(this, appNameResId)) : shareMessage;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// Saving on every pause keeps the list position and current track even if the process is
		// later killed.
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, status and
		// description has a heading, a divider line and a text view, shown only when the field is
		// non-empty.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Update dialog contents
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
						titleView.setText(getString(R.string.track_has_no_title));
					} else {
						titleView.setText(trackInfoTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					// Show the info
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoArtist);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the info
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					// Show the info
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoAlbum);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the info
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					// Show the info
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoYear);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the info
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					// Show the info
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoShoutcast);
						dataView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide the info
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					// Show the info
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (dataView != null) {
						dataView.setText(trackInfoDescription);
						dataView.setVisibility(View.VISIBLE);
						// Restore the scroll position in the scroll view
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its
							// content; scrolling earlier would be clamped against an empty view.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (dataView != null) {
						dataView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the info fetch that suits the item. A live stream uses
			// StreamInfoTask unless its URI failed last time, in which case empty info is shown at
			// once. An asset is read from the assets folder, under the playlist folder if one is
			// set. Anything else uses RemoteInfoTask with the URI. Each path ends in
			// showDialog(2); with no item, the progress dialog is removed through the handler.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only error codes -1 and -3 mark the URI as bad, so other
								// failures are retried on the next request.
								if (code == -1 || code == -3) {
									lastBadHtml = item.uri;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						final String title = info != null ? info.title : null;
						final String artist = info != null ? info.artist : null;
						final String album = info != null ? info.album : null;
						final String year = info != null ? info.year : null;
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// An empty or missing title from the tag reader falls back to
									// the item's own title, and the description always comes from
									// the item.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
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
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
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
	 * Handle the result of a storage permission request. If the user granted permission,
	 * set the pending track as ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Request codes 1, 2 and 3 become media types 1, 2 and 4, as in setMediaWithPermission. A
		// denial or an empty result array does nothing, and the pending values are cleared in
		// every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsMedia(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsMedia(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsMedia(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// After coming back from the background, an expandable playlist is refreshed based on the
		// manager's last status. EXPANDED expands again from resources, and SAVED reloads the JSON
		// file if it is less than one day (86400000 ms) old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264130_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The scroll offset is read from the live view only while dialog 2 is up; otherwise the
		// last stored value is saved.
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// Save track info dialog status
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save progress animation status
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binding with BIND_AUTO_CREATE creates the service if needed. onServiceConnected then
		// finishes the playlist handoff and any pending auto-play.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(startIntent, activityConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are created and registered once per start. onStop unregisters them and
		// nulls the fields, so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			// Create a new receiver to get notifications from service
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Create a new receiver to get notifications from service
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Create a new receiver to get notifications from service
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// The playlist is not saved while the manager is loading or expanding it. The cache sync
		// task is cancelled, and updater callbacks are removed so nothing touches views while
		// stopped. View references are cleared so the next start looks them up again.
		super.onStop();
		if (playlistExpandable) {
			if (!Radio264130_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(activityConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means the swatch had no color, so the controls keep their current
		// background; the text color is still applied, and -1 there means the theme's color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTrackColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. Both LOADED and EXPANDED adopt the
	 * manager's current playlist. EXPANDED also stops the refresh animation, and NOT_LOADED falls
	 * back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useNewPlaylist = false;
			if ("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist field is replaced, because it compares the service's
				// playlist with the old one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					useNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Radio264130_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// The loaded list gets the current repeat and shuffle modes, because the
					// saved file is not relied on for them. It is then synced into the service,
					// shown, and saved back.
					playlist = loaded;
					// The current repeat and shuffle modes are read before the swap and applied to
					// the loaded list. The loaded list is then synced into the service, shown and
					// saved back, since a load does not save it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					useNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Radio264130_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					// No save follows here, because expandPlaylist asked the manager to save after
					// expanding.
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio264130.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling, stopping the refresh animation;
				// save and load errors change nothing on screen.
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback broadcasts and ignores them unless the service plays this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show pause and stop the blinking. Stopped resets the
				// progress, shows play and blanks the title unless it is the no_track text. Paused
				// shows play and blinks the time. Rows are redrawn after every state change so
				// they show the new state.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text is replaced with an empty string unless the title currently shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist's items in line with the files and the player
	final class AudioCacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute,
		 * because doInBackground reads it straight away.
		 */
		Radio264130 listener;

		/**
		 * Brings each playlist item's cache record in line with disk and playback. A cached item
		 * loses its cached mark unless on Wi-Fi with its file present. A DOWNLOADED item becomes
		 * cached under those conditions and NONE otherwise. With the service bound, queued items
		 * are re-queued when downloads are allowed, and PLAYING or STREAMING records not on the
		 * current track become STOPPED. The current track gets STREAMING, PLAYING or PAUSED from
		 * the service.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist list = listener.playlist;
			boolean changed = false;
			if (list != null && listener.cacheService != null) {
				boolean onWiFi = NetworkState.isWifi();
				boolean connected = NetworkState.isDownloadAllowed();
				if (listener.audioService != null) {
					boolean serviceMatches = listener.playlist.isSamePlaylist(listener.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), and the current-track marking below also requires
					// serviceMatches.
					AudioItem currentItem = serviceMatches ? listener.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = listener.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = listener.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (listener.cacheService.isAvailable(uri)) {
								CacheItem itemInfo = listener.cacheService.getItem(uri);
								if (itemInfo.cached) {
									if (!(onWiFi && listener.isCachedFileAvailable(itemInfo.fileName))) {
										listener.cacheService.markCached(uri, false);
										changed = true;
									}
								} else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWiFi && listener.isCachedFileAvailable(itemInfo.fileName)) {
										listener.cacheService.markCached(uri, true);
									} else {
										listener.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = itemInfo.state;
								if (connected && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										listener.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!serviceMatches || !isCurrent)) {
									listener.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the item the service is on with its playback state
							if (serviceMatches && isCurrent) {
								if (listener.audioService.isPlaying()) {
									if (listener.audioService.isStreaming()) {
										listener.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										listener.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (listener.audioService.isPaused()) {
									listener.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached and DOWNLOADED checks run; items that
					// need no change are skipped with continue, so changed stays false for them.
					int trackCount = listener.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = listener.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (listener.cacheService.isAvailable(uri)) {
								CacheItem itemInfo = listener.cacheService.getItem(uri);
								if (itemInfo.cached) {
									if (onWiFi && listener.isCachedFileAvailable(itemInfo.fileName)) {
										continue;
									}
									listener.cacheService.markCached(uri, false);
								} else {
									if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWiFi && listener.isCachedFileAvailable(itemInfo.fileName)) {
										listener.cacheService.markCached(uri, true);
									} else {
										listener.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (listener.playlist != null) {
				AudioCacheService service = listener.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The Boolean from doInBackground says whether any record changed; rows are redrawn only
		 * then, and not after cancellation.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && listener.recyclerView != null) {
				RecyclerView.Adapter adapter = listener.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
