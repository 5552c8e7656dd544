/*
 * Shows one station's playlist in a RecyclerView and drives a bound AudioService that does the
 * actual playback. The playlist is either built at once from resource arrays or obtained through
 * Radio264986_PlaylistManager, whose load, expand and save results come back as local broadcasts
 * to PlaylistManagerReceiver. That receiver swaps in the new playlist, syncs it into the service
 * and rebuilds the list. AudioServiceReceiver turns service broadcasts into play/pause button,
 * time and title updates. Binding and receiver registration happen in onStart and are undone in
 * onStop, and the UI state fields are saved in onSaveInstanceState and read back in onCreate.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to AudioListAdapter. The field playlist is the activity's copy; after
 * onServiceConnected or playTrack the service may hold the very same object, so index changes made
 * on either side are shared.
 */
public class Radio264986 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private int toolbarColor;
	/**
	 * Static, so every instance of this activity shares one checker; it is read only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved,
	 * restored and compared against the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Content of track info dialog 2, filled by showTrackInfo or the file-info listener, read by
	 * onPrepareDialog and carried across recreation through onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and read by onPrepareDialog case
	 * 3, which starts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isDifferentFromLastHtml compares against this, so asking again for the same stream uri skips
	 * the network task and shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that needs expanding; it selects loading
	 * through the playlist manager in onCreate, and gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * progressPending asks for the refresh action view to be expanded once the menu item exists;
	 * refreshPending decides whether the refresh item is kept in the menu.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * When set, track 0 plays once both playlist and service are ready; cleared after the first
	 * attempt.
	 */
	private boolean autoPlayPending;
	boolean showingTrackInfo;
	private boolean configChanging;
	private TrackInfoLoader pendingCacheHelper;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to StationNames.getName to build share text when no track text is available.
	 */
	int stationId = -1;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Ringtone request remembered across permission dialogs and results; -1 means none, and every
	 * outcome resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarBaseColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	/**
	 * serviceBinding stops onStart from binding again while a bind is already in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entries; share stays on.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareMenu = true;
	/**
	 * Toggled by the blinker on each tick so the time view alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. Read only on a
	 * fresh launch.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * On connect it takes the service from the binder, refreshes the UI and then reconciles
	 * playlists. If the service has no tracks it receives this playlist; if it holds the same
	 * playlist, the activity adopts the service's instance so both see one current index and
	 * state. Pending autoplay is then attempted.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// Paused on this playlist, so the time view is left steady instead of blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					// Switching to the service's object keeps the adapter in step with track
					// changes the service makes on its own.
					playlist = audioPlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// An explicit track index wins over the plain autoplay flag. As in refreshList, it
				// plays only if the service is stopped, or paused on another playlist. Both are
				// cleared so autoplay runs only once per launch.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Selects the cache file before requesting the load of this activity's cache file; a
	 * disconnect drops the cached helper.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264986_cache.dat");
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheHelper = null;
		}
	};
	/**
	 * Flips the time view on every tick. AudioServiceReceiver starts it on Stopped, Playing and
	 * Preparing and stops it on Paused; onDestroy stops it too.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service is
	 * playing, so the loop ends on its own when playback stops. A position of -1 means there is
	 * none and is shown as 0:00. It posts on the seek bar when one exists, otherwise on the time
	 * view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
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
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Negative positions, such as an adapter's no-position value, are ignored; any other position
	 * starts that track and logs a play event.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264986");
	}
	/**
	 * The group id encodes the action and the item id carries the list position, which
	 * onContextItemSelected decodes. Track info (group 6) is offered only when the item exists,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Stores the first fully visible row, which refreshList scrolls back to.
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible or the list is
	 * empty, and that becomes 0. The player state and current track are stored with it; commit
	 * writes synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int layoutManagerPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (layoutManagerPosition == -1) {
				layoutManagerPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", layoutManagerPosition);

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
	 * True only when both exist and the service's playlist is the same playlist as this one;
	 * updatePlaybackUi, the receivers and prev/next all branch on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(audioPlaylist);
		}
		return false;
	}
	/**
	 * Before Android M there is no runtime check for writing system settings, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	/**
	 * Defaults to true when no TelephonyManager is available; a device reporting PHONE_TYPE_NONE
	 * has no phone radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}
	/**
	 * Request code 50 matches the settings screen opened by requestWriteSettingsPermission.
	 * resultCode is not used; canWriteSettings checks the grant again and either resumes the
	 * pending request or drops it.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * If the menu has not been created yet, only progressPending is recorded, and
	 * onCreateOptionsMenu expands the item once it exists.
	 */
	private void updateRefreshMenu() {
		boolean menuPending = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			menuPending = true;
		}
		progressPending = menuPending;
	}
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	/**
	 * Acts only when the service holds this playlist. The title is fetched only while
	 * trackTitleView is null, which playTrack and onStop arrange. The progress loop is removed
	 * before it is reposted so that two loops never run at once.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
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
	 * A null uri gives false, and so does the last uri for which the server gave no info;
	 * onPrepareDialog then shows empty stream info instead of starting a task.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	/**
	 * Records the request first. If storage write permission is missing, it shows a rationale
	 * dialog or requests the permission directly, using the ringtone type (1 to 3) as the request
	 * code so onRequestPermissionsResult can map it back. Only when permission is already held
	 * does it set the sound and clear the pending fields.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
					@Override public void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, which
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Radio264986.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType);
								break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new android.content.DialogInterface.OnCancelListener() {
					@Override public void onCancel(android.content.DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}
		// request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (ringtoneType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Builds "title (artist, album, year)" from the parts that are present, so title "Song" with
	 * artist "A" and year "1999" gives "Song (A, 1999)". Remote items append their uri, and an
	 * item without a title falls back to its uri. The result always passes through the
	 * listening_to format, even when the text is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				text = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age;
	 * 86400000 ms is one day. Results come back as broadcasts handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.action.LOAD", null, this, Radio264986_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264986_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Clears the pending fetch, then posts the dialog work to the handler, which was created on
	 * the UI thread with the activity. Stream info adds the song title after two line separators
	 * and builds a status block with online state, listeners, peak, maximum and bitrate. Artist,
	 * album and year are blanked for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					String crlf = System.getProperty("line.separator");
					String shoutcast = "";

					if (info != null && info != StreamInfo.empty()) {
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
						shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners, info.maxListeners) + crlf + 
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Callers have already assigned newPlaylist to playlist, so the matches check compares the
	 * service's playlist with the new one. When they differ but are the same playlist, the
	 * service's current track is carried over: its index is kept if the item there is still the
	 * service's current item, otherwise the item is looked up by equality and then by uri. For
	 * example, the service on index 3 with item X and the new list holding X at 5 gives current
	 * index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on as the current one in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Applies the mode to the activity's playlist and the service's playlist, which may be one
	 * object, and persists it under PLAYLIST_MODE for getPlaylistMode. A toast appears only for a
	 * non-empty message; menu items pass null.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Sets the mode on the service and on the local playlist and stores it under REPEAT_MODE. As
	 * with shuffle, a null message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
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
	 * false always shows play and hides pause; true shows pause only when the service is on this
	 * playlist. The button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean updateVisibility) {
		boolean showPause = false;
		if (updateVisibility) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * -1 means the colour is resolved from the theme's toolbar_theme text colour; if that theme is
	 * missing, the previous toolbarBaseColor stays. The tint colour is derived from the base
	 * colour but is not applied to any view here. The play, pause and stop icons and the title and
	 * time texts all get the base colour.
	 */
	private void applyToolbarColor(int baseColor) {
		if (baseColor == -1) {
			int baseColorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (baseColorThemeId != 0) {
				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseColorThemeId));
				toolbarBaseColor = baseColor;
			}
		}
		else {
			toolbarBaseColor = baseColor;
		}
		toolbarTintColor = toolbarBaseColor;
		int tintColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintColorResId != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintColorResId), toolbarBaseColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarBaseColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarBaseColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Accepts only the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	/**
	 * The index is set on the activity's playlist before the service receives it, so the service
	 * sees the right current track. Nothing is started unless the adapter returns an item and the
	 * service exists, but the index has moved by then. Clearing trackTitleView makes
	 * updatePlaybackUi fetch the new title. Without a binding it binds now, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	/**
	 * Checks in order that external storage is mounted, that a playlist and the item exist, that
	 * the item is not a live stream, and that a ringtone has telephony. Then it hands item, folder
	 * and type to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver. Each failed
	 * check ends with a long toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Hands the manager a fresh playlist shell with path, automatic source, saved shuffle mode,
	 * repeat off and this class name as id. The resource array ids then tell the manager what to
	 * expand, and it saves afterwards. The refresh progress shows until a PLAYLIST_EXPANDED or
	 * ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264986_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio264986/radio_playlist_1041433_437239_264986";

		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio264986_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264986_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264986_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264986_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264986_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264986_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshMenu();
	}
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist, then scrolls to the
	 * row stored by savePosition. Autoplay runs only with a bound service: an explicit track index
	 * comes first, else autoPlayPending plays track 0. Either plays only if the service is stopped
	 * or paused on another playlist, so playback of this playlist is never interrupted. Without a
	 * service the flags stay set for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264986));
		}
		else {
			AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending == false) {
				// No autoplay was requested; autoPlayPending is already false.
				return;
			}
			else {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	/**
	 * The manager receives the playlist through its static setter, which must happen before the
	 * SAVE intent is processed.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.action.SAVE", null, this, Radio264986_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264986_playlist.json");
		Radio264986_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * The item id is the list position and the group id the action, as assigned in
	 * onCreateItemContextMenu. A position of -1 goes straight to the base class. Every listed
	 * group that breaks out still reaches the return true below, so its menu item is consumed even
	 * when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 need the write-settings grant first; without it the system
				// settings screen is offered and the request resumes in onActivityResult.
				case 1: if (canSetRingtone) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2: if (canSetNotificationSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3: if (canSetAlarmSound) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				// Shares the item's now-playing text as plain text; missing playlist or item shows
				// an error toast and no chooser.
				case 4: if (canShare) {
						Intent intent = null;
						String text = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Wraps a play intent for this track in a PendingIntent that goes to the cache
				// service as the autoplay intent of the download, together with a PendingIntent
				// that reloads this playlist from its file. Two separate RequestCodes.next()
				// values keep the two PendingIntents from being merged. Live streams and
				// non-downloadable items are skipped.
				case 11: if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264986_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
							}
							Intent loadIntent = Radio264986_PlaylistManager.createLoadIntent(this, "Radio264986_playlist.json");
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// Uses the bound cache service directly when there is one;
								// otherwise the same download is sent as a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264986");
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Queues a background download with no autoplay, through the bound service or a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12: if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13: if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15: playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264986");
					return true;
				// Pause and stop (group 17) act only when the row is the service's current track
				// on this same playlist.
				case 16: if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17: if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// Resets the stored progress of the row to 0, stopping playback first when the row
				// is the service's current track; the list is redrawn only when something was
				// reset.
				case 18: if (audioService != null && playlist != null) {
						boolean resetList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}
							resetList = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
								resetList = true;
							}
						}
						if (resetList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// none is bound.
				case 19: if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// The item is stored for onPrepareDialog case 3, which starts the fetch when the
				// progress dialog is shown.
				case 6: if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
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
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264986_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Prev and next go through
	 * the service only while it holds this playlist; otherwise they move the local current index
	 * and redraw the list without starting playback. The shuffle indicator toggles between its two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264986");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}
	/**
	 * Inflates the control bar, wires the buttons, restores saved state, reads autoplay requests
	 * from the launch intent, and then gets the playlist. Expandable playlists are loaded through
	 * the manager; others are built from the resource arrays straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// This local shadows the field: it also becomes true when an info fetch was pending, while
		// the field receives only the saved flag.
		boolean showingTrackInfo = false;

		setToolbarTitle(R.string.Radio264986_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read only on a fresh launch, so recreation after rotation does not play the track
			// again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Plain autoplay is off when launched from a notification or recreated from saved state.
		autoPlayPending = (savedInstanceState == null && fromNotification == false);
		// When the manager is not busy, a load is started with a one-day maximum age, or with 0
		// when an info dialog was showing or being fetched. While the manager is already loading,
		// no second load is started and its broadcast will deliver the playlist.
		if (Radio264986_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264986_track_types, R.array.Radio264986_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0);
				loadPlaylistService(maxAgeMillis);
			}
			else {
				// A non-expandable playlist comes straight from the resource arrays and is shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio264986/radio_playlist_1041433_437239_264986";

				expander = expander.fromResources(this, R.array.Radio264986_track_files, R.array.Radio264986_track_titles, R.array.Radio264986_track_descriptions, R.array.Radio264986_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// Flags are recomputed only on a fresh launch; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264986_track_types, R.array.Radio264986_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio264986_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 resolves the control colours from the theme until onToolbarSwatchReady supplies a
		// base colour.
		applyToolbarColor(-1);
	}
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running task and removes the dialog,
	 * so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override public void onClick(android.content.DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override public void onCancel(android.content.DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override public void onCancel(android.content.DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	/**
	 * Share is forced onto the action bar. The refresh item is kept only while refreshPending is
	 * set, and progress held back by updateRefreshMenu is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshMenu();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// Stopped at destroy, not stop: onServiceConnected does not start blinking again.
		blinker.stop();
		super.onDestroy();
	}
	/**
	 * Refresh saves the scroll position before expanding, so the rebuilt list returns to it. The
	 * shuffle items leave handled false and so also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264986");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Prefers the service's now-playing text unless it equals no_track, appending the uri
			// for remote items. Otherwise it uses the playlist's current item, and with neither it
			// falls back to the station name.
			case R.id.share:
				handled = true;
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				break;
		}
		if (!handled) {
			boolean isSuperHandled = super.onOptionsItemSelected(item);
			if (isSuperHandled == false) {
				return false;
			}
			return true;
		}
		return true;
	}
	/**
	 * Each pause stores the scroll position and current track for the next refreshList.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}
	/**
	 * Case 2 fills the info dialog, showing each section (artist, album, year, stream status,
	 * description) with its heading and rule only when its text is non-empty. Case 3 starts the
	 * fetch for pendingTrackItem: StreamInfoTask for live streams, AssetInfoTask for assets and
	 * RemoteInfoTask for other files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						textView.setText(title);
					}
					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View horizontalRule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					separator = trackInfoView.findViewById(R.id.album_heading);
					horizontalRule = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					separator = trackInfoView.findViewById(R.id.year_heading);
					horizontalRule = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					horizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					separator = trackInfoView.findViewById(R.id.description_heading);
					horizontalRule = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The scroll is posted so that it runs after the text has been
								// laid out and the restored offset can take effect.
								scrollview.post(new Runnable() { @Override public void run() { scrollview.scrollTo(0, trackInfoScrollY); } });
							}
						}
					}
					else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (horizontalRule != null) {
							horizontalRule.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A stream uri that last returned no info is not fetched again; empty info
						// is shown instead.
						boolean isValidHtml = isDifferentFromLastHtml(audioItem.uri);
						if (isValidHtml) {
							pendingTrackItem = audioItem;
							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
								@Override public void onStreamInfo(StreamInfo streamInfo) { showTrackInfo(audioItem, streamInfo); }
								@Override public void onError(String url, int code) {
									// Codes -1 and -3: the server has no info for this uri, so
									// it is kept in lastBadHtml. onStreamInfo follows with the
									// empty info.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								} };
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[] { audioItem.uri });
						}
						else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override public void onTrackInfo(TrackInfo fileInfo) {
								removeDialog(3);
								// Placeholder values ("Unknown Title", "Unknown Album",
								// "<unknown>" and a year of "0") count as missing. The title falls
								// back to the item's title and the other fields to empty.
								String title = (fileInfo != null && fileInfo.title != null && fileInfo.title.length() > 0 && fileInfo.title.equalsIgnoreCase("Unknown Title") == false ?
									fileInfo.title : audioItem.title);
								String album = (fileInfo != null && fileInfo.album != null && fileInfo.album.length() > 0 && fileInfo.album.equalsIgnoreCase("Unknown Album") == false ?
									fileInfo.album : "");
								String artist = (fileInfo != null && fileInfo.artist != null && fileInfo.artist.length() > 0 && fileInfo.artist.equalsIgnoreCase("<unknown>") == false ?
									fileInfo.artist : "");
								String year = (fileInfo != null && fileInfo.year != null && fileInfo.year.length() > 0 && fileInfo.year.equalsIgnoreCase("<unknown>") == false &&
									fileInfo.year.equals("0") == false ? fileInfo.year : "");
								String description = audioItem.description;
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								isDifferentFromLastHtml(audioItem.uri);
							}
						};

						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							pendingTask = assetInfoTask;
							try {
								String assetFilename = audioItem.uri;
								String folderName = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed when non-empty: folder "music"
								// with uri "a.mp3" opens "music/a.mp3" from the assets.
								if (folderName != null && ("".equals(folderName) == false)) {
									assetFilename = folderName + "/" + assetFilename;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetFilename);
								assetInfoTask.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e) {
								// When the asset cannot be opened, the pending state is cleared
								// and a toast names the file.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() { showToast(getString(R.string.unable_to_read_audio_file_header, audioItem.uri)); } });
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							pendingTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override public void run() { showToast(getString(R.string.unable_to_file_info)); } });
				}
				break;
			default: break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission. Only a
	 * granted first result sets the sound, and the pending fields are cleared on every path,
	 * denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		return;
	}
	/**
	 * Resumes the manager's last state when returning to the activity: an EXPANDED status expands
	 * again, and a SAVED status reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264986_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The info dialog's scroll offset is read live from its view, since trackInfoScrollY is not
	 * updated while the dialog scrolls. Each key here has to match the key read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds with the START action only when neither bound nor binding. Each receiver is registered
	 * only while its field is null, which mirrors the unregister-and-null done in onStop, so a
	 * receiver is never registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving, and cancels the cache
	 * sync. It unbinds, unregisters all three receivers and removes the progress loop from both
	 * views. Cached view references are dropped so the next updatePlaybackUi looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio264986_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerServiceConnection);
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
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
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
	 * A colour of -1 means no swatch, and the control bar keeps its background. The base colour is
	 * passed on even when it is -1, in which case the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int baseColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(baseColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A saved PLAYLIST_MODE wins; ShuffleMode.valueOf throws for a name that is not a constant.
	 * Without one it falls back to the local playlist's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * A named preferences file separate from the activity-private one used by savePosition and
	 * refreshList.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Records the request and offers the system screen for this package's write-settings grant;
	 * onActivityResult with code 50 resumes it. Negative, other buttons and cancel all clear the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new android.content.DialogInterface.OnClickListener() {
				@Override public void onClick(android.content.DialogInterface dialog, int which) {
					switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, 50);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new android.content.DialogInterface.OnCancelListener() {
				@Override public void onCancel(android.content.DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Ignores every broadcast while the service is not on this playlist. After any state change
	 * the list is redrawn so the row indicators follow the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String intentType = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(intentType)) {
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					// Resets seek bar and time to zero and shows play; the title is cleared unless
					// it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(intentType)) {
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
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentType)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(intentType)) {
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(intentType)) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String intentType = intent.getAction();
			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(intentType)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(intentType)) {
			}
		}
	}
	/**
	 * Loaded and expanded playlists replace the activity's playlist, keep the old repeat mode and
	 * the saved shuffle mode, and are synced into the service before the list is rebuilt.
	 * NOT_LOADED falls back to expanding from resources. Of the error statuses only
	 * ERROR_EXPANDING has an effect, hiding the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the one being replaced, in which case it receives the new one.
				boolean isIncremental = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264986_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again at once; the expanded branch skips this
					// because the expand request already asked the manager to save.
					savePlaylist();
					if (isIncremental) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isIncremental = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264986_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isIncremental) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.Radio264986.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Reconciles cache states with the files on disk in the background and returns whether
	 * anything changed; onPostExecute then redraws the list. The radio field must be set before
	 * execute. File existence is checked only when NetworkState.isWifi() is true, and otherwise
	 * mp3Exists stays false.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio264986 radio;
		@Override protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean onWiFi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// Outside the service's playlist, items are compared with an empty item rather
					// than with the service's current one.
					AudioItem currentItem = (isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A cached entry without its file is unmarked. A DOWNLOADED entry
								// becomes cached when the file exists and returns to NONE when it
								// does not.
								if (cacheItem.cached) {
									boolean mp3Exists = false;
									if (onWiFi && radio.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
											mp3Exists = (new File(path)).exists();
										}
									}
									if (mp3Exists == false) {
										radio.audioCacheService.markCached(uri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean mp3Exists = false;
									if (onWiFi && radio.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
											mp3Exists = (new File(path)).exists();
										}
									}
									if (mp3Exists) {
										radio.audioCacheService.markCached(uri, true);
									}
									else {
										radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									itemsChanged = true;
								}
								CacheState state = cacheItem.state;
								// QUEUED items are re-queued only when downloads are allowed. A
								// PLAYING or STREAMING mark is turned into STOPPED on every item
								// except the service's current one.
								if (online && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!(isCurrentPlaylist && isCurrentItem)) {
										radio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The service's current item receives STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									AudioCacheService cacheService = radio.audioCacheService;
									CacheState state = (radio.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									cacheService.setItemStatus(uri, state);
									itemsChanged = true;
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else {
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (radio.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean mp3Exists = false;
									if (onWiFi && radio.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
											mp3Exists = (new File(path)).exists();
										}
									}
									if (mp3Exists == false) {
										radio.audioCacheService.markCached(uri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean mp3Exists = false;
									if (onWiFi && radio.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = radio.audioCacheService.getFilePath(cacheItem.fileName);
											mp3Exists = (new File(path)).exists();
										}
									}
									if (mp3Exists) {
										radio.audioCacheService.markCached(uri, true);
									}
									else {
										radio.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(itemsChanged);
		}
		@Override protected final void onCancelled() {
		}
		/**
		 * A cancelled task redraws nothing; otherwise the list is redrawn only when an item
		 * changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (isCancelled() == false) {
				if (changed && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
