/*
 * Shows one station's playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending intents to a bound AudioService. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver then takes the manager's current playlist, hands it to the audio service
 * and refreshes the adapter. onStart binds the service and registers local broadcast receivers,
 * which onStop unregisters; service broadcasts update the title, time text and buttons only while
 * the service holds this activity's playlist. Context menu actions open a track info dialog filled
 * by background tasks, set ringtone, notification or alarm sounds after permission checks, share
 * the track, and drive cache downloads.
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
 * Radio station list with playback controls, backed by the AudioService.
 */
public class Radio264808 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids for the legacy managed dialogs. The loading dialog is a spinner shown while a task
	 * fetches info. When the task reports back, the spinner is removed and the showing dialog is
	 * opened with the fetched fields.
	 */
	private static final int STATE_SHOWING_TRACK_INFO = 2;
	private static final int STATE_LOADING_TRACK_INFO = 3;

	/**
	 * These codes serve two purposes. prepareSetRingtone uses them to choose the sound type, and
	 * it also passes them as the runtime permission request code. onRequestPermissionsResult then
	 * maps 1, 2 and 3 back to the ringtone, notification and alarm types.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * the pending ringtone request once access has been granted.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Playlist file that the manager service loads from and saves to. Each load, expand and save
	 * intent passes it as the FILENAME extra.
	 */
	private static final String FILENAME_PLAYLIST = "Radio264808_playlist.json";
	/**
	 * File selected in the cache service as soon as it connects, before the load request is made.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation. onStop cancels it so it does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. They are kept in fields so onPrepareDialog can fill the
	 * dialog from them and onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog reads it to choose and start a task. It is
	 * saved as a parcelable so that a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. It is cancelled when the spinner is cancelled and in onDestroy, and
	 * cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose info request failed with code -3 or -1. It is written from a
	 * task listener, hence volatile. isNewHtml uses it to skip asking that URL again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager service. The playlist is then
	 * loaded, expanded and saved through that service rather than built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh start that did not come from the notification. It is consumed
	 * once by whichever of onServiceConnected and refreshPlaylistAdapter first sees both a
	 * playlist and a service.
	 */
	private boolean autoPlay;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh action, animated while the playlist is being expanded
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts the animation once refreshItem has been found. The flag is saved
	 * across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is true only for expandable
	 * playlists, and it is saved with the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is open. The dialog's OK and cancel handlers clear it.
	 * onSaveInstanceState reads it to decide whether to record the dialog's scroll offset.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private TrackInfoLoader activeTask;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Passed to StationNames.getName to build the fallback share text when no track text is
	 * available.
	 */
	int stationId = -1;

	/**
	 * A ringtone request waiting on a permission dialog or the settings screen. A value of -1
	 * means none. The paths that complete or abandon the request reset both fields to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * ARGB defaults with alpha 0xdf over white. applyToolbarColor replaces them with theme or
	 * toolbar colours.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBinding is true from bindService until onStop unbinds. This keeps onStart and
	 * playTrack from issuing a second bind while one is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gates for the context menu sound actions and the matching handlers. All three start false;
	 * sharing starts allowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is being constructed, which happens on the main thread. Runnables
	 * posted from task callbacks therefore touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start. It takes precedence over
	 * autoPlay and is reset to -1 after its single use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bridges the bound AudioService to this screen. On connect it stores the service, refreshes
	 * the controls and reconciles the two playlists before any pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, so calls go straight to the
			// object with no intents involved. The cast assumes the service returns a
			// ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// When the service is paused on our playlist, the time text stops blinking and stays
			// as it is.
			if (audioService!=null && isPlaylistPlaying() && audioService.getState()==AudioService.PlaybackState.Paused) {
				if (blinkTimer!=null)
					blinkTimer.stop();
			}

			// Either hand our playlist to the service or take over the service's copy
			if (playlist!=null && audioService!=null) {
				// A service with no playlist, or an empty one, receives ours and is told not to
				// start on its own.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist==null || servicePlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Both objects describe the same list, so the service's instance is adopted.
					// The current index and player state then come from the service, and the
					// adapter is repointed so rows reflect it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter!=null)
						adapter.setPlaylist(servicePlaylist);
				}
				// autoPlayTrack takes precedence over autoPlay, and both are cleared so the start
				// happens once. This only runs when the playlist already exists. Otherwise
				// refreshPlaylistAdapter does it once the playlist arrives. As there, it starts only
				// if the service is stopped, or paused on another playlist.
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Worked cases: a stopped service gives true. A service paused on another playlist
				// gives true. A service paused on our playlist gives false, leaving resume to the
				// user. A playing service gives false.
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && playlistPlaying!=true);
				if (autoPlayTrack>=0) {
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay) {
					if (mayAutoPlay)
						playTrack(0);
					autoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Keeps the cache service instance. Cache file selection must come before the load
			// request, which names the station's own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile(FILENAME_CACHE);
			audioCacheService.requestLoad("Radio264808_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnect also drops activeTask, so no further work is tied to the lost service.
			activeTask = null;
		}
	};

	// Toggles the visibility of the time text on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks before timeView has been looked up do nothing.
			if (timeView!=null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The visibility is applied before the flag is flipped. Starting from false,
				// successive ticks give invisible, visible, invisible, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position about once a second and reschedules itself only while the service
	 * reports playing. When playback pauses or stops, the loop ends by itself.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has no position, so the text falls back
					// to 0:00.
					if (pos!=-1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					// Without a seek bar, only the time text is updated. The next poll is posted
					// on the time view instead.
					int pos = audioService.getPosition();
					if (pos!=-1)
						setTimeText(TimeFormatter.format(pos));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item. The title comes first, then artist, album and year
	 * in parentheses, with empty parts skipped. Remote items get their URI appended. An item
	 * without a title uses its URI alone.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningTo = "";

		if (audioItem!=null) {
			final String title = audioItem.title;
			if (title!=null && title.length()>0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist!=null && artist.length()>0;
				boolean hasAlbum = album!=null && album.length()>0;
				boolean hasYear = year!=null && year.length()>0;

				String trackText = "";

				// Example: title "News", artist empty, album "Live", year empty gives "News
				// (Live)". With no artist, album or year, the title is used bare.
				if (hasArtist || hasAlbum || hasYear) {
					trackText = title+" (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum)
							trackText += ", "+album;
						if (hasYear)
							trackText += ", "+year;
					}
					else if (hasAlbum) {
						trackText += album;
						if (hasYear)
							trackText += ", "+year;
					}
					else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				} else {
					trackText = title;
				}

				// Example: a remote item titled "News" gives "News " followed by its URI, so the
				// link travels with the text.
				if (audioItem.isRemote()) {
					if (trackText.length()>0)
						trackText += " ";
					trackText += audioItem.uri;
				}

				listeningTo = trackText;
			}
			else {
				final String uri = audioItem.uri;
				if (uri!=null && uri.length()>0) {
					listeningTo = audioItem.uri;
				}
			}
		}

		// With a null item, or with no title and no URI, the argument is empty, but the
		// listening_to format text is still returned.
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Records the request, then checks storage write permission. If the permission is missing, it
	 * either explains through a confirm dialog first or asks at once, using type as the request
	 * code. If the permission is already granted, it sets the sound directly and clears the
	 * pending request.
	 */
	private void prepareSetRingtone(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck!=PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio264808.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, abandons the pending request.
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else {
			// Permission already granted
			switch (type) {
			// Type 1 sets TYPE_RINGTONE, 2 sets TYPE_NOTIFICATION and 3 sets TYPE_ALARM. Any other
			// value sets nothing, but the request is still cleared below.
			case REQUEST_RINGTONE_PERMISSION: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case REQUEST_NOTIFICATION_PERMISSION: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case REQUEST_ALARM_PERMISSION: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing the maximum age as an
	 * extra. onCreate passes 0 after a restore and one day otherwise. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.LOAD", null,
				this, Radio264808_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Callable from task callbacks, so it clears the task state at once and posts the dialog swap
	 * to the handler. Stream info adds the current song below the item title and a block of
	 * status, listener and bitrate lines. Artist, album and year are blanked for streams.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler!=null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(STATE_LOADING_TRACK_INFO);
					String title;
					String shoutcast;
					// Both null and the object returned by StreamInfo.empty(), compared with !=,
					// lead to the title-only branch.
					if (info!=null && info!=StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: item "Jazz" with song "Song A" gives "Jazz", two line
						// separators, then "Song A". An empty song title leaves just "Jazz".
						title = info.getSongTitle().length()>0 ? audioItem.title+lineSeparator+lineSeparator+info.getSongTitle() : audioItem.title;
						// A nonzero status selects the online text. Each following line is one
						// formatted resource joined by the platform line separator.
						shoutcast =
								getString(info.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+
								lineSeparator+
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+
								lineSeparator+
								getString(R.string.metadata_peak_listeners, info.peakListeners)+
								lineSeparator+
								getString(R.string.metadata_max_listeners, info.maxListeners)+
								lineSeparator+
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						title = audioItem.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(STATE_SHOWING_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
	}

	/**
	 * Sets the mode on our playlist and on the service's playlist, because they can be separate
	 * objects. It then stores the mode under PLAYLIST_MODE, which getShuffleMode reads first. A
	 * null or empty message shows no toast, as the options menu path uses.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist!=null)
			playlist.shuffleMode = mode;
		final Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;
		if (servicePlaylist!=null)
			servicePlaylist.shuffleMode = mode;
		// Remember the mode
		final SharedPreferences preferences = getPrefs();
		if (preferences!=null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage!=null && toastMessage.length()>0)
			showToast(toastMessage);
	}

	/**
	 * The service is updated through setRepeatMode and our playlist through its field. REPEAT_MODE
	 * is stored as well, while the repeat toggle in onClick reads the mode back from the playlist
	 * field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService!=null)
			audioService.setRepeatMode(mode);
		if (playlist!=null)
			playlist.repeatMode = mode;
		// Remember the mode
		final SharedPreferences preferences = getPrefs();
		if (preferences!=null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage!=null && toastMessage.length()>0)
			showToast(toastMessage);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument. Back or
	 * an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button is shown, and play hidden, only when playing is true and the service holds
	 * our playlist. Otherwise play is shown. The buttons are looked up lazily the first time they
	 * are needed.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean playVisible = playing && isPlaylistPlaying();
		if (playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null)
			playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
		if (pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
	}

	// True unless this URL is the one that last failed
	private boolean isNewHtml(String url) {
		// A null URL counts as not new, so callers treat it like a URL that failed.
		return url!=null && !url.equals(lastBadHtml);
	}

	/**
	 * On Android M and above, setting a sound also needs system settings write access, which is
	 * granted on a settings screen rather than through a runtime dialog. OK opens that screen and
	 * onActivityResult picks up the pending request. Cancel drops it.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own toggle.
					intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	// Hands a reloaded playlist to the audio service, keeping the current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes. Otherwise the service always ends
		// up holding newPlaylist.
		if (audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist!=null) {
				Playlist.prepare();
				// When the service's list is not our current one but describes the same list as
				// the new one, the current track is carried over. The service index is kept if it
				// still points at the playing item; otherwise the new list is searched by item,
				// then by URI.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing an unrelated list keeps its own playlist untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index==-1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem!=null) {
							// Example: the service index is -1 and the playing item cannot be
							// matched by identity, but its URI sits at position 3 in the new list.
							// indexOfUri then gives 3, which becomes current.
							index = newPlaylist.indexOf(currentItem);
							if (index==-1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index that is not found, -1, leaves the new playlist's current index as
					// it was built.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state whenever the service had a
				// playlist, matching or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, so quick successive messages replace each other instead of queuing. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message!=null && message.length()>0) {
			if (toast==null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// A value of -1 means no colour was supplied, so the text colour comes from the configured
		// toolbar theme. That colour is kept as the default when the theme attribute is missing.
		if (color==-1) {
			// Use the text color of the configured toolbar theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme!=0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			textColor = color;

		// Tint starts equal to the text colour and becomes the theme's accent colour only when a
		// toolbar theme exists.
		tintColor = textColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme!=0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

		// Play, pause and stop icons are recoloured with SRC_IN, so only their shape keeps the
		// colour. The title and time texts get the same text colour.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play!=null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause!=null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv!=null)
			tv.setTextColor(textColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv!=null)
			tv.setTextColor(textColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop!=null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a long toast when external storage is not mounted, the index is invalid, the
	 * item is a live stream, or a ringtone is requested on a device without telephony. Otherwise
	 * it hands the item, folder and type to SetRingtoneService. Completion comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean fileSaveAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (fileSaveAvailable) {
			if (playlist!=null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem!=null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time) {
		// The time view is looked up on first use and cached until onStop.
		if (timeView==null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView!=null) {
			timeView.setText(time);
		}
	}

	/**
	 * Marks the track current, hands our playlist to the service and sends its play action with
	 * the index. If not yet bound, it binds with that same intent so the connection callback
	 * refreshes the UI; otherwise it refreshes now. Nothing happens without a service or an
	 * adapter item.
	 */
	private void playTrack(int trackIndex) {
		if (playlist!=null)
			playlist.setCurrentIndex(trackIndex);
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter!=null ? adapter.getItem(trackIndex) : null;
		if (audioItem!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView forces updatePlaybackUi to read the now-playing text again,
			// because it sets the title only while titleView is null.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTitle(String title) {
		// The text is kept in statusText so it can be saved, restored and compared against the
		// no_track placeholder.
		statusText = title;
		if (titleView==null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView!=null) {
			titleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		final int strId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: strId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: strId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: strId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(strId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a fresh expander-built playlist as the manager's current one. It then asks the
	 * manager to fill it from the four resource arrays and save it afterwards. The result arrives
	 * as PLAYLIST_EXPANDED, and the refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio264808_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264808/radio_playlist_1041433_437239_264808";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// Repeat starts OFF here; the expanded handler copies our previous repeat mode back onto
		// the result.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// Must happen before startService, so that the service works on this instance.
		Radio264808_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264808_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264808_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264808_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264808_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist. It restores the
	 * scroll position saved by savePlaybackPosition, then performs any pending auto-play if the
	 * service is already bound. Without a recycler view it does nothing.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView==null)
			return;

		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio264808));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter!=null)
				adapter.setPlaylist(playlist);
		}
		// Restore the scroll position
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences!=null) {
			// Reads the per-activity preferences, not getPrefs. A missing value scrolls to row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist!=null && audioService!=null) {
			// Same rule as in onServiceConnected: start only when the service is stopped, or
			// paused on another playlist. Both pending flags are cleared either way, so a later
			// reload does not start playback again.
			if (autoPlayTrack>=0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playlistPlaying!=true))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlay = false;
			}
			else if (autoPlay) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playlistPlaying!=true))
					playTrack(0);
				autoPlay = false;
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the activity's own
	 * preferences that hold listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, then our playlist's mode, then the service's mode, and SEQUENTIAL
	 * last. valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPrefs();
		final String savedMode = preferences!=null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode!=null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode==null) {
			if (playlist!=null)
				return playlist.shuffleMode;
			if (audioService!=null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, plus the playlist's player state name and
	 * current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackPosition() {
		if (layoutManager!=null) {
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list. Position 0 is stored in
			// that case.
			if (firstItemIndex == -1) firstItemIndex = 0;

			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences!=null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor!=null) {
					editor.putInt("listIndex", firstItemIndex);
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
	 * Compares playlists only. The service may be playing, paused or stopped and this still
	 * returns true.
	 */
	private boolean isPlaylistPlaying() {
		return audioService!=null &&
				(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23, write-settings access comes with installation, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
		// devices without a radio, counts as none.
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressWhenReady so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Touches the views only while the service holds our playlist. It sets the title on first use,
	 * writes the time, restarts the one-second poll when playing and updates the play and pause
	 * buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService!=null &&
				isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (titleView==null) {
					setTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos!=-1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeView!=null) {
					// Removing callbacks before posting keeps repeated calls from stacking several
					// pollers on the same view.
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist must be registered with the manager before the intent is sent, because the
	 * service saves its current playlist under FILENAME_PLAYLIST.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.action.SAVE", null,
				this, Radio264808_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Radio264808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the adapter's -1 for no position, are ignored.
		if (position<0)
			return;
		playTrack(position);

		// Analytics
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264808");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist!=null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem!=null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264808_activity_title);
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
		// Delegates to the shared parent checker under the material key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here. With access granted and a request
		// pending, it re-enters prepareSetRingtone, which then checks storage permission. Without
		// access the pending request is dropped.
		if (requestCode==REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType!=-1 && pendingTrackIndex!=-1)
					prepareSetRingtone(pendingRingtoneType, pendingTrackIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The controls send action intents to the service instead of calling it directly, so the
	 * service runs each action through its start handling. Previous and next act on the service
	 * when it plays our list; otherwise they move our playlist's current index and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v!=null)
			switch (v.getId()) {
			case R.id.play:
				if (audioService!=null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes at our playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = playlist!=null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);

					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264808");
				}
				break;
			case R.id.pause:
				if (audioService!=null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService!=null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist!=null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist!=null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle: {
				// Shuffle toggles. SEQUENTIAL turns it on, and any other mode turns it off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
			}
			break;
			case R.id.indicator_repeat: {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A playlist without a
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist!=null && playlist.repeatMode!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
			break;
			}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position placed by the menu builder. A value of -1 means no
		// position, and such items go to the base class.
		final int menuItemId = item.getItemId();
		if (menuItemId!=-1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
			case 6: { // Track info
				if (playlist!=null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem!=null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose and start the info task.
						pendingItem = audioItem;
						showDialog(STATE_LOADING_TRACK_INFO);
					}
				}
			}
			break;
			case 1:
				if (ringtoneAllowed) {
					// When write-settings access is missing, the settings screen comes first and
					// onActivityResult continues the request.
					if (canWriteSettings())
						prepareSetRingtone(REQUEST_RINGTONE_PERMISSION, menuItemId);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, menuItemId);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						prepareSetRingtone(REQUEST_NOTIFICATION_PERMISSION, menuItemId);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, menuItemId);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						prepareSetRingtone(REQUEST_ALARM_PERMISSION, menuItemId);
					else
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, menuItemId);
				}
				break;
			case 4: if (shareAllowed) {
				Intent intent = null;
				if (playlist!=null) {
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem!=null) {
						String trackText = buildListeningText(selectedItem);
						// Falls back to the station name when the built text is empty.
						if (trackText.length()==0)
							trackText = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent!=null)
					startActivity(intent);
			}
			break;
			// Download and play: builds a PendingIntent that will play this index in the service
			// after the download. It carries the playlist id, the manager action prefix, the title
			// and a pending load intent so the service can reload the playlist. The bound cache
			// service is used when present; otherwise a DOWNLOAD intent is sent.
			case 11: { // Download and play
				if (playlist!=null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents distinct, so neither
						// replaces the other when the system matches them.
						int autoPlayReqCode = RequestCodes.next();
						Playlist targetPlaylist = playlist;
						String title = audioItem.title;

						Intent autoPlay = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						autoPlay.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", menuItemId);
						autoPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						if (targetPlaylist != null) {
							autoPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", targetPlaylist.id);
						}

						autoPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264808_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							autoPlay.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}

						Intent loadIntent = Radio264808_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
						autoPlay.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayReqCode, autoPlay, 0);

						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService!=null)
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						else {
							final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						// Analytics
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264808");
					}
				}
			}
			break;
			case 12: { // Queue download
				if (playlist!=null) {
					audioItem = playlist.getItem(menuItemId);
					// Only downloadable items that are not live streams are queued. Without a
					// bound cache service the request goes out as an intent with autoplay off.
					if (audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService!=null)
							audioCacheService.queueDownload(audioItem.uri);
						else {
							final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			case 13: { // Stop download
				// Cancelling needs the bound cache service; otherwise nothing is done.
				if (playlist!=null && audioCacheService!=null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem!=null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			case 14:
			case 15:
				playTrack(menuItemId);

				// Analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264808");
				break;
			// Pause and stop act only when the item is the current track of our playlist inside
			// the service.
			case 16:
				if (audioService!=null && playlist!=null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemId))){
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if (audioService!=null && playlist!=null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuItemId))){
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// Purge: if the item is the service's current track, playback stops first. Its cache
			// progress is then reset to 0 when the cache service is bound. The list redraws only
			// when something was done.
			case 18: { // Purge file
				if (audioService!=null && playlist!=null) {
					boolean purged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService!=null)
							audioCacheService.updateProgress(playlist.getUri(menuItemId), 0);
						purged = true;
					}
					else if (audioCacheService!=null) {
						audioCacheService.updateProgress(playlist.getUri(menuItemId), 0);
						purged = true;
					}

					if (purged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			// Delete: the bound cache service is called directly; otherwise a DELETE intent is
			// sent with the item's URI.
			case 19: { // Delete downloaded audio
				if (playlist!=null) {
					audioItem = playlist.getItem(menuItemId);
					if (audioItem!=null) {
						if (audioCacheService!=null)
							audioCacheService.deleteItem(audioItem.uri);
						else {
							final Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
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

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The order matters. The controls stub is inflated before the buttons are looked up, the
		// recycler is set up before any refreshPlaylistAdapter call, and saved state is read
		// before the auto-play and refresh-age decisions that depend on it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264808_activity_title);

		// The controls stub must be inflated before the play, pause and stop buttons are looked up
		// below. setInflatedId(View.NO_ID) lets the inflated root keep the id from its layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub!=null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated==null)
				stub.setVisibility(View.GONE);
		}

		if (playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton!=null)
			playButton.setOnClickListener(this);
		if (pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setOnClickListener(this);
		if (stopButton==null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton!=null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore track info state
		boolean stateRestored = false;
		if (savedInstanceState!=null) {
			// Chained assignment: stateRestored takes the saved dialog flag, and a saved
			// pendingItem below also sets it.
			stateRestored = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null)
				stateRestored = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null)
				setTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play from the start unless state was restored or we were opened from the notification
		boolean fromNotification = false;
		final Intent startingIntent = getIntent();
		if (startingIntent!=null) {
			// The extra counts only on a fresh start, so recreating after rotation does not replay
			// the requested track.
			autoPlayTrack = savedInstanceState==null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = savedInstanceState==null && !fromNotification;

		// If the manager is not already loading, the playlist is either loaded from file, when
		// expandable, or built here from resources. If a load is already running, this activity
		// waits for its broadcast and resumes the animation when the manager is expanding.
		if (!Radio264808_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264808_track_types, R.array.Radio264808_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 0 after a restore or with the info dialog open; otherwise 24*60*60*1000 =
				// 86,400,000 ms, one day.
				long refreshAgeMilliseconds = showingTrackInfo || stateRestored ? 0 : 24*60*60*1000;
				loadPlaylistWithMaxAge(refreshAgeMilliseconds);
			}
			else {
				// Build the playlist straight from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264808/radio_playlist_1041433_437239_264808";
				expander = expander.fromResources(this, R.array.Radio264808_track_files,
						R.array.Radio264808_track_titles,
						R.array.Radio264808_track_descriptions,
						R.array.Radio264808_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState==null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264808_track_types, R.array.Radio264808_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio264808_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			rotation = display.getRotation();
		}

		// -1 takes the theme text colour until onToolbarSwatchReady supplies a custom one.
		applyToolbarColor(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and refilled in onPrepareDialog each time they
		// are shown. The info layout is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its children.
		final Dialog dialog;
		switch (id) {
		case STATE_SHOWING_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case STATE_LOADING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the task with interruption and removes the dialog, so
			// the next showDialog builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask!=null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(STATE_LOADING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// refreshItem is kept only when the refresh action is needed. Otherwise it is null and the
		// animation helpers skip the menu.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item!=null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Restart the refresh animation if it was running before a restore
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class variant takes the inflater and a flag along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running info task is cancelled with interruption, so its callbacks do not reach a
		// destroyed activity.
		if (trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		boolean handled;
		switch (menu.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistAdapter can restore it when
			// the expanded list arrives.
			savePlaybackPosition(); expandPlaylist();
			// Analytics
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264808");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist!=null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.share:
			// Share text priority: the service's now-playing text, unless it is the no_track
			// placeholder, plus the URI for remote items; then our current item; then the station
			// name.
			String shareText = "";
			if (audioService!=null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem!=null && audioItem.isRemote()) {
					if (shareText.length()>0)
						shareText += " ";
					shareText += audioItem.uri;
				}
			}
			else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			if (shareText.length()==0)
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService!=null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return (!handled ? super.onOptionsItemSelected(menu) : true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track whenever the screen loses focus.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each optional section shows its line, heading and text only when
		// its value is non-empty. For the spinner, this is where the fetch starts: streams use
		// StreamInfoTask unless their URL failed before, assets use a file descriptor and other
		// items use RemoteInfoTask.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case STATE_SHOWING_TRACK_INFO:
			if (showingTrackInfo && trackInfoView!=null) {
				TextView tv;
				View hline, hhead;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv!=null) {
					// An empty or missing title shows the placeholder text instead.
					tv.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				hline = trackInfoView.findViewById(R.id.artist_line);
				hhead = trackInfoView.findViewById(R.id.artist_heading);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (hline!=null)
						hline.setVisibility(View.VISIBLE);
					if (hhead!=null)
						hhead.setVisibility(View.VISIBLE);
					if (tv!=null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (hline!=null)
						hline.setVisibility(View.GONE);
					if (hhead!=null)
						hhead.setVisibility(View.GONE);
					if (tv!=null)
						tv.setVisibility(View.GONE);
				}

				hline = trackInfoView.findViewById(R.id.album_line);
				hhead = trackInfoView.findViewById(R.id.album_heading);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (hline!=null)
						hline.setVisibility(View.VISIBLE);
					if (hhead!=null)
						hhead.setVisibility(View.VISIBLE);
					if (tv!=null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (hline!=null)
						hline.setVisibility(View.GONE);
					if (hhead!=null)
						hhead.setVisibility(View.GONE);
					if (tv!=null)
						tv.setVisibility(View.GONE);
				}

				hline = trackInfoView.findViewById(R.id.year_line);
				hhead = trackInfoView.findViewById(R.id.year_heading);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (hline!=null)
						hline.setVisibility(View.VISIBLE);
					if (hhead!=null)
						hhead.setVisibility(View.VISIBLE);
					if (tv!=null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (hline!=null)
						hline.setVisibility(View.GONE);
					if (hhead!=null)
						hhead.setVisibility(View.GONE);
					if (tv!=null)
						tv.setVisibility(View.GONE);
				}

				hline = trackInfoView.findViewById(R.id.shoutcast_line);
				hhead = trackInfoView.findViewById(R.id.shoutcast_heading);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (hline!=null)
						hline.setVisibility(View.VISIBLE);
					if (hhead!=null)
						hhead.setVisibility(View.VISIBLE);
					if (tv!=null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (hline!=null)
						hline.setVisibility(View.GONE);
					if (hhead!=null)
						hhead.setVisibility(View.GONE);
					if (tv!=null)
						tv.setVisibility(View.GONE);
				}

				hline = trackInfoView.findViewById(R.id.description_line);
				hhead = trackInfoView.findViewById(R.id.description_heading);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (hline!=null)
						hline.setVisibility(View.VISIBLE);
					if (hhead!=null)
						hhead.setVisibility(View.VISIBLE);
					if (tv!=null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							// The scroll is posted so it runs after layout, once the scroll view
							// knows its content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (hline!=null)
						hline.setVisibility(View.GONE);
					if (hhead!=null)
						hhead.setVisibility(View.GONE);
					if (tv!=null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		case STATE_LOADING_TRACK_INFO:
			// A local copy is needed because the callbacks and posted runnables outlive the field,
			// which showTrackInfo clears.
			final AudioItem loadingItem = pendingItem;
			if (loadingItem!=null) {
				if (loadingItem.type.isLiveStream()) {
					// Example: after a stream URL failed with -1, opening its info again skips the
					// network and shows the title alone.
					if (isNewHtml(loadingItem.uri)) {
						pendingItem = loadingItem;
						final StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(loadingItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -3 and -1 mean the server has no info for this URL, so it
								// becomes lastBadHtml. onStreamInfo follows with the empty info.
								if (code==-3 || code==-1)
									lastBadHtml = url;
							}
						};
						final StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { loadingItem.uri });
					}
					else {
						showTrackInfo(loadingItem, StreamInfo.empty());
					}
				}
				else {
					pendingItem = loadingItem;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// Results are posted to the handler so that dialog changes and field
							// writes happen on its thread.
							trackInfoTask = null;
							pendingItem = null;
							if (handler!=null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(STATE_LOADING_TRACK_INFO);
										trackInfoTitle = loadingItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = info!=null ? info.artist : "";
										trackInfoAlbum = info!=null ? info.album : "";
										trackInfoYear = info!=null ? info.year : "";
										trackInfoDescription = loadingItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(STATE_SHOWING_TRACK_INFO);
									}
								});
						}
					};
					if (loadingItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							final String filename = loadingItem.uri;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3". An empty
							// folder leaves "a.mp3".
							String assetFolder = playlist!=null ? playlist.folder : null;
							String assetPath;
							if (assetFolder!=null && !"".equals(assetFolder))
								assetPath = assetFolder+"/"+filename;
							else
								assetPath = filename;
							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch then falls back to title-only info.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler!=null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(loadingItem, StreamInfo.empty());
									}
								});
						}
					}
					else {
						final RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { loadingItem.uri });
					}
				}
			}
			else {
				// With no item to load, the spinner is removed on a later handler turn.
				if (handler!=null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(STATE_LOADING_TRACK_INFO);
						}
					});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Codes 1 to 3 match prepareSetRingtone. Only the first result is checked, since one
		// permission was requested. Other codes go to the base class, and the pending request is
		// cleared in every case.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists: an EXPANDED status triggers a fresh expansion, and a SAVED status
		// triggers a reload with a one-day age. Other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio264808_PlaylistManager.getStatus(this);

			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status==PlaylistStatus.SAVED) {
				long refreshAgeMilliseconds = 24*60*60*1000;
				loadPlaylistWithMaxAge(refreshAgeMilliseconds);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate. The dialog scroll offset is recorded only
		// while the info dialog is open and its view exists.
		super.onSaveInstanceState(outState);

		if (pendingItem!=null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView!=null) {
			View innerView = trackInfoView.findViewById(R.id.scrollview);
			if (innerView!=null) {
				trackInfoScrollY = innerView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type comes from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds unless bound or already binding. The START action with player type 3 matches the
		// playerType value set on the service elsewhere.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so repeated starts never register twice.
		if (audioReceiver==null) {
			// Receiver for updates from the audio service
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver!=null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver==null) {
			// Receiver for ringtone results
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver==null) {
			// Receiver for playlist manager events
			IntentFilter filter =
					new IntentFilter("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver!=null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls at once for a service that is still bound from before.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio264808_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again. audioService itself is left
		// set.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver!=null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (seekBar!=null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (timeView!=null) {
			timeView.removeCallbacks(progressRunnable);
		}

		// Cleared views are looked up again later, and a null titleView makes updatePlaybackUi
		// reset the title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int customToolbarColor, int textTintColor) {
		// -1 means no custom colour, so the controls background stays unchanged and only the tints
		// are applied.
		if (customToolbarColor != -1) {
			toolbarColor = customToolbarColor;
			LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
			if (audioControls != null) audioControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textTintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recognises the set and error broadcasts but takes no action on either.
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's current playlist while keeping our
			// repeat mode and the stored shuffle mode. NOT_LOADED falls back to expansion. An
			// ERROR with ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old playlist. It is true when the service has none or shares that list.
				boolean synchWithService = audioService!=null && (
						audioService.getPlaylist()==null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
						);

				// Every load keeps the current playlist's repeat mode (OFF without one) and takes
				// shuffle from getShuffleMode.
				Playlist.RepeatMode repeatMode = playlist!=null && playlist.repeatMode!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Radio264808_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist!=null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// A loaded playlist is saved back through the manager under the same file
					// name.
					savePlaylist();

					if (synchWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Matches onServiceConnected: while the service is paused on our list, the
					// time text stops blinking.
					if (audioService!=null &&
							isPlaylistPlaying() &&
							audioService.getState()==AudioService.PlaybackState.Paused) {
						if (blinkTimer!=null)
							blinkTimer.stop();
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean synchWithService = audioService!=null && (
						audioService.getPlaylist()==null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
						);

				Playlist.RepeatMode repeatMode = playlist!=null && playlist.repeatMode!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Radio264808_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist!=null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (synchWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even when the manager had no current playlist.
				stopRefreshAnimation();
			}
			else if ("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.Radio264808.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusText!=null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores everything while the service holds another playlist. STATE_CHANGED updates
			// the buttons, the blink timer and the list. POSITION_CHANGED updates the time.
			// NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
			String action = intent.getAction();

			boolean playlistPlaying = isPlaylistPlaying();
			if (!playlistPlaying) {
				// Not about our playlist
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlaybackState name; valueOf rejects anything else.
				final Object stateTag =
						intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(
								(String)stateTag);

				switch (state) {
				// Playing, Preparing and Stopped start the blink timer and show the time view.
				// Only Paused stops it.
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer!=null && timeView!=null) {
						blinkTimer.start();
						timeView.setVisibility(View.VISIBLE);
					}
				}
				break;
				case Preparing:
					if (audioService!=null)
						setTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTimer!=null && timeView!=null) {
						blinkTimer.start();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar!=null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer!=null)
						blinkTimer.stop();
					break;
				case Stopped:
					// Reset seek bar and status text
					if (seekBar==null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar!=null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer!=null && timeView!=null) {
						blinkTimer.start();
						timeView.setVisibility(View.VISIBLE);
					}
					// On Stopped the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
						setTitle("");
					break;
				}

				// The list redraws after each state change so the row indicators follow the
				// player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is blanked unless the
				// title already shows no_track, matching the Stopped handling above.
				if (nowPlayingText==null || nowPlayingText.length()==0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService!=null &&
						audioService.getState()==AudioService.PlaybackState.Stopped &&
						statusText!=null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTitle(nowPlayingText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (text!=null)
					setTitle(text);
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by whoever creates the task. doInBackground reads the activity's playlist and
		 * services from the worker thread.
		 */
		Radio264808 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			// For each playlist item known to the cache: a pinned item whose file is missing loses
			// its pin; an unpinned DOWNLOADED item is pinned if its file exists and reset to NONE
			// if not; QUEUED items are queued again when downloads are allowed; and stale PLAYING
			// or STREAMING marks become STOPPED.
			boolean changed = false;

			if (activity.playlist!=null && activity.audioCacheService!=null) {
				boolean wifiNetwork = NetworkState.isWifi();
				boolean acquireRights = NetworkState.isDownloadAllowed();
				if (activity.audioService!=null) {

					boolean isActiveService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, so isCurrent is false for every item.
					AudioItem currentItem = isActiveService==true ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();
					for (int p=0; p<playlistCount; p++) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(p);
						if (audioItem!=null) {
							String trackKey = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isAvailable(trackKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);

								// A pinned item whose file is gone loses its pin
								if (cacheItem.cached==true) {
									File testFile = null;
									// The file is checked only on wifi. Off wifi, testFile stays
									// null and the pin is removed; for example, a pinned item on
									// mobile data gets markCached false.
									if (wifiNetwork==true && activity.audioCacheService!=null
											&& cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
										String trackPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										testFile = new File(trackPath);
									}

									if (testFile==null || !testFile.exists()) {
										activity.audioCacheService.markCached(trackKey, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
										File cacheFile = null;
										if (wifiNetwork==true && activity.audioCacheService!=null
												&& cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
											String trackPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											cacheFile = new File(trackPath);
											if (cacheFile.exists())
												activity.audioCacheService.markCached(trackKey, true);
											else
												activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
										}
										else
										{
											activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Re-queues only downloadable items that are not live streams.
								if (acquireRights==true && cacheState==CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.queueDownload(audioItem.uri);
								}
								else if (cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark on an item the service is not
									// playing from our list is reset to STOPPED.
									if (isActiveService==false || isCurrent==false) {
										activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isActiveService==true) {
								// Mirror the player state on the current item
								if (isCurrent==true) {
									// The current item mirrors the player: STREAMING or PLAYING
									// while playing, PAUSED while paused. Any other state skips
									// the change flag through continue.
									if (activity.audioService.isPlaying())
										activity.audioCacheService.setItemStatus(trackKey, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
									else if (activity.audioService.isPaused())
										activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.PAUSED);
									else
										continue;
									changed = true;
								}
							}
						}
					}
				}
				else {

					// Without the audio service only the file checks run, with no player-state
					// mirroring.
					int playlistCount = activity.playlist.size();
					for (int p=0; p<playlistCount; p++) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(p);
						if (audioItem!=null) {
							String trackKey = audioItem.uri;

							if (activity.audioCacheService.isAvailable(trackKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);

								if (cacheItem.cached==true) {
									File testFile = null;
									if (wifiNetwork==true && activity.audioCacheService!=null
											&& cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
										String trackPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										testFile = new File(trackPath);
									}

									if (testFile==null || !testFile.exists()) {
										activity.audioCacheService.markCached(trackKey, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
										File fileParam = null;
										if (wifiNetwork==true && activity.audioCacheService!=null
												&& cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
											String trackPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
											fileParam = new File(trackPath);
											if (fileParam.exists())
												activity.audioCacheService.markCached(trackKey, true);
											else
												activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
										}
										else {
											activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// The flag is boxed for onPostExecute, which unboxes it.
			return new Boolean(changed);
		}

		@Override protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView!=null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override protected final void onCancelled() { }

	}
}
