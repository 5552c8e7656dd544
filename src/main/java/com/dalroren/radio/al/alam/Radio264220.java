/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService while keeping the list in step with it. The playlist comes
 * from one of two places. The playlist manager service can load a saved file or expand resource
 * arrays, and it answers by local broadcast to PlaylistManagerReceiver. When the playlist cannot
 * be expanded, it is built directly from those resource arrays. onStart binds the audio service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so playback
 * state reaches the screen only between those calls. The playlist and audioService fields are
 * shared across the class, and side flows cover a background-fetched track-info dialog, setting a
 * track as a ringtone, notification or alarm sound after two permission steps, sharing, and saved
 * shuffle and repeat modes.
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
 * The activity is its own click listener for the control buttons, and refreshList builds its
 * AudioListAdapter with this activity passed three times, so row clicks and row context-menu
 * creation come back here.
 */
public class Radio264220 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/** Maximum age of a cached playlist before it is reloaded: 24 hours. */
	private static final long PAGE_TIME = 86400000L;

	/**
	 * Managed dialog ids: showing DLG_GETTING_TRACK_INFO makes onPrepareDialog start the info
	 * fetch, and the fetch result replaces it with DLG_VIEW_TRACK_INFO.
	 */
	static final int DLG_VIEW_TRACK_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume a pending ringtone request.
	 */
	public static final int WRITE_SETTINGS_REQUEST = 50;

	private static boolean enabled = true;
	/**
	 * Shared by every instance and read only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarBaseColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds without
	 * clearing it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	/**
	 * Set when audioCacheConnection connects. While it is null, the download and delete menu
	 * actions send intents to AudioCacheService instead, and cancel and progress reset do nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is saved in instance state so a recreated activity
	 * knows a fetch was under way, and onCreate then asks for a playlist load with max age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info fetch failed with code -3 or -1. hasNewHtml returns
	 * false for it, so the next request for the same stream skips the fetch and shows empty stream
	 * info.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist is owned by the playlist manager; only then does onStop save it and
	 * onRestart reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh create that was not started from a notification. refreshList or
	 * onServiceConnected consumes it, whichever first has both a service and a playlist.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh progress request arrives before the options menu exists;
	 * onCreateOptionsMenu replays it, and it is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only together
	 * with an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is up; saved so the dialog contents and scroll position
	 * survive recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingCacheRecord;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Passed to StationNames.getName for the share text when a track description comes out empty.
	 */
	int fallbackTextId = -1;
	/**
	 * With pendingRequestTrack, carries a ringtone request (type 1 to 3 plus track index) through
	 * the permission dialogs; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarTheme when a color is given or the toolbar theme resolves.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding is set before each bindService so onStart does not bind twice while a
	 * connection is on its way; onStop clears both once a bound service has been unbound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With notificationMenuEnabled and alarmMenuEnabled, this gates both adding the matching
	 * context item and acting on it when selected; all three start false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Flipped by each blink tick; the time text is shown when it was true and hidden when it was
	 * false.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is built on the main thread, so runnables posted from info-fetch
	 * callbacks change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra on a fresh create, else -1. It
	 * takes precedence over autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Fires after bindService in onStart or playTrack and takes the service instance from the
		// binder's serviceReference.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// syncPlaybackUi does nothing unless the service already holds this playlist, so on a
			// first connection the controls may stay as they are.
			syncPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// A service with no playlist or an empty one receives this activity's playlist with
			// auto-play off.
			if (playlist != null && audioService != null) {
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist == null || tempPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When both describe the same playlist, the service's instance is adopted and
					// given to the adapter, so the list and the service share one Playlist object.
					if (playlist.isSamePlaylist(tempPlaylist)) {
						playlist = tempPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(tempPlaylist);
						}
					}
				}
				// Auto-play waits until both the service and a playlist exist. An explicit track
				// wins over track 0. As in refreshList, it starts only when the service is stopped,
				// or paused on another playlist. Both flags are cleared so a later reconnect does
				// not restart playback.
				boolean startAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (startAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (startAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}	// onServiceConnected()

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the cache data file and requests loading of the station's own cache
	 * file; disconnection drops the bound flag and pendingCacheRecord.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264220_cache.dat");
		}	// onServiceConnected()

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingCacheRecord = null;
		}
	};

	/**
	 * Each tick toggles the current-time text between visible and invisible. It is started while
	 * the service is paused on this playlist and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position once a second, and a position of -1 shows 0:00. It reposts itself
	 * only while the service is playing, so the chain ends by itself after a pause or stop; onStop
	 * removes any pending post.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with only
	 * album "B" the result is "Song (B)". A remote item then gets a space and its uri appended.
	 * Without a title the uri alone is used, and with neither an empty string goes into the
	 * listening_to format.
	 */
	private String buildTrackDescription(final AudioItem item) {
		String trackText = "";
		if (item != null) {
			// Build track name
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}

				trackText = name;

			} else {
				String nowPlaying = item.uri;
				if (nowPlaying != null && nowPlaying.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}  // buildTrackDescription()

	/**
	 * Remembers the request, then needs WRITE_EXTERNAL_STORAGE before the sound can be set.
	 * Without it, the user sees either a rationale dialog first or the system prompt at once, and
	 * onRequestPermissionsResult finishes the work. With it, setAsRingtone runs at once and the
	 * pending values are cleared.
	 */
	private void handleRingtoneRequest(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

				String confirmationMessage = getString(R.string.file_save_permission_request);

				showConfirmDialog(confirmationMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the request type (1 to 3), which
								// onRequestPermissionsResult maps back to the sound type while
								// taking the index from pendingRequestTrack.
								ActivityCompat.requestPermissions(Radio264220.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				} , new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
				// Returning keeps both pending values for the permission result.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}

		// Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
		switch (requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}	// handleRingtoneRequest()

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * starts an expansion from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.action.LOAD", null, this, Radio264220_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264220_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Used for live streams. It clears the fetch state at once and posts the dialog swap to the
	 * handler, so removing the progress dialog and showing the info dialog happen on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog entirely, so a later request
					// creates and prepares a new one.
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_VIEW_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and, separately, on the service's playlist,
	 * which may be another object. The saved PLAYLIST_MODE is what getPlaylistSortMode reads first
	 * afterwards.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String modeMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist tempPlaylist;
		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		} else {
			tempPlaylist = null;
		}

		if (tempPlaylist != null) {
			tempPlaylist.shuffleMode = mode;
		}
		SharedPreferences sp = getSettingsPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();  // Instant saving
			}
		}

		if (modeMsg != null && modeMsg.length() > 0) {
			showToast(modeMsg);
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and to the activity's playlist,
	 * and is saved as REPEAT_MODE. A newly loaded playlist instead takes its repeat mode from the
	 * playlist it replaces.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getSettingsPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();  // Instant saving
			}
		}
		if (modeMsg != null && modeMsg.length() > 0) {
			showToast(modeMsg);
		}
	}

	/** Fills the track info fields from the item and, for streams, from the stream's metadata. */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		// Stream metadata counts only when info is non-null and is not the object returned by
		// StreamInfo.empty(), compared by reference. Example: item title "T" with song "S" becomes
		// "T", two line separators, then "S". A non-zero status picks the online text.
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String crlf = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
			  .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(crlf)
			  .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(crlf)
			  .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(crlf)
			  .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so values from a previously shown track do not
		// appear; onPrepareDialog hides sections whose text is empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share confirmListener, which tells them apart by its which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String confirmationMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setMessage(confirmationMessage)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener);
		adb.create().show();
	}

	/** Shows or hides the play/pause buttons. */
	private void updatePlayPauseButtons(boolean force) {
		// Pause is shown and play hidden only when force is true and the service holds this
		// playlist; otherwise play is visible and pause is gone. Both buttons are looked up lazily
		// and cached.
		boolean show = false;
		if (force && isPlayingThisPlaylist()) {
			show = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the name through the cache service's file path; returns false without the service
	 * or with a null or empty name.
	 */
	private boolean cachedFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; null yields false.
	 */
	private boolean hasNewHtml(String pageUrl) {
		boolean result = false;
		if (pageUrl != null && !pageUrl.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Opens the system screen where the user lets this app modify system settings. The pending
	 * values survive until onActivityResult, which on a grant resumes handleRingtoneRequest, and
	 * that may still prompt for storage permission.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestType = type;
		pendingRequestTrack = position;

		// Show confirmation dialog
		String confirmationMessage = getString(R.string.write_settings_permission_request);

		showConfirmDialog(confirmationMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		} , new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	/** Hands the new playlist to the audio service, keeping the current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist, the new one is handed over directly. If the service's
		// playlist does not match the activity's current one, it must describe the same playlist
		// as the new one, or the method returns without changes. The current index is then carried
		// over: it is kept when it still points at the service's current item, else it is looked
		// up in the new list by item and then by uri. For example, an item that moved from 4 to 2
		// makes 2 current. The player state is copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index.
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
	 * One Toast is reused, so a quick series of messages replaces the text instead of queuing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int textColor) {
		// -1 means no color was given, so the text color is read from the toolbar theme when the
		// theme attribute resolves. The accent color is derived from the same theme and stored,
		// while the play, pause and stop icons and the title and time texts are tinted with the
		// text color.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			toolbarTextColor = textColor;
		}
		toolbarAccentColor = toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}

		ImageView rowImage = (ImageView)findViewById(R.id.play);
		if (rowImage != null) {
			rowImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		rowImage = (ImageView)findViewById(R.id.pause);
		if (rowImage != null) {
			rowImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textWidget = (TextView)findViewById(R.id.track_title);
		if (textWidget != null) {
			textWidget.setTextColor(toolbarTextColor);
		}
		textWidget = (TextView)findViewById(R.id.time_current);
		if (textWidget != null) {
			textWidget.setTextColor(toolbarTextColor);
		}
		rowImage = (ImageView)findViewById(R.id.stop);
		if (rowImage != null) {
			rowImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a valid item, not a live stream, and for the
	 * ringtone type a device that counts as a phone; each failure shows a long toast and stops.
	 * The work itself goes to SetRingtoneService, whose outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {

		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem item;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			} else {
				item = null;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}	// setAsRingtone()

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist's current index first, then needs both an adapter item at that index and
	 * a service; without a service only the index moves. If the service is not bound yet, the same
	 * play intent is used to bind, and onServiceConnected updates the controls instead of this
	 * method.
	 */
	private void playTrack(int sourceIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(sourceIndex);
		}

		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? listAdapter.getItem(sourceIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", sourceIndex);
			startService(intent);

			// Clearing the cached title view makes syncPlaybackUi look it up again and write the
			// service's now-playing text, which it does only while the view is null.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * statusText is saved in instance state and compared with the no-track text when the player
	 * stops.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist built from an expander with the manager: this station's path, shuffle
	 * from getPlaylistSortMode, repeat off and the class name as id. It then asks the manager to
	 * expand the resource arrays of files, titles, descriptions and types. The manager saves the
	 * result and broadcasts PLAYLIST_EXPANDED, and the refresh item shows progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264220_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264220/radio_playlist_1041433_437239_264220";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistSortMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264220_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264220_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264220_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264220_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264220_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264220_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshActionState();
	}

	/**
	 * Installs the playlist in the adapter, creating the adapter on first use, and scrolls to the
	 * row saved as listIndex by savePlaylistPosition (0 if none). Auto-play follows the same rule
	 * as onServiceConnected; without a service the flags stay set for the connection to use.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		boolean isCurrentPlaylist;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio264220));
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * This settings file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
	 * preferences used for list position.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order: saved PLAYLIST_MODE, then the playlist's mode, then the service's, then SEQUENTIAL. A
	 * saved name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistSortMode() {
		SharedPreferences sp = getSettingsPrefs();
		String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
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

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible and the call returns
	 * -1, as on an empty list. It also stores the playlist's player state and current index in the
	 * activity's own preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit(); // Keep on this thread, we need it to happen
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped; the receivers and control updates use it as their gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs both the timer and the time view, and sets the view visible so stopping does not leave
	 * the time hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a manager the
	 * device counts as a phone.
	 */
	private boolean isCellularPhone() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			return false;
		}
		return true;
	}

	/**
	 * With the refresh item present, its action view is expanded to show progress; without it, the
	 * request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshActionState() {

		boolean shouldUpdateAction = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			shouldUpdateAction = true;
		}
		progressWhenReady = shouldUpdateAction;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view and drops any remembered progress request.
	 */
	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Returns at once unless the service holds this playlist. The title is written only when the
	 * title view is not cached, after playTrack or onStop cleared it, so text set by broadcasts is
	 * not overwritten. Polling restarts with any pending post removed first, keeping a single
	 * chain.
	 */
	private void syncPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int curPos = audioService.getPosition();
			String curTime = curPos != -1 ? TimeFormatter.format(curPos) : "0:00";
			setCurrentTimeText(curTime);

			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent is sent; the PLAYLIST_SAVED answer is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.action.SAVE", null, this, Radio264220_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264220_playlist.json");
		Radio264220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264220");
	}

	/**
	 * Each added item uses the track index as its item id and the action as its group id, and
	 * onContextItemSelected reads both back. The ringtone entry also requires the device to count
	 * as a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int sourceIndex) {
		// Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
		if (playlist != null && playlist.isValidIndex(sourceIndex)) {
			final AudioItem item = playlist.getItem(sourceIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, sourceIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(1, sourceIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, sourceIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, sourceIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, sourceIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264220_activity_title);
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
	 * A returning write-settings screen resumes the pending request only if the grant is now
	 * present and both pending values are set; a refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					handleRingtoneRequest(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go through the service when it holds this playlist; otherwise
	 * only the local index moves and the rows are redrawn. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264220");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistSortMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first press turns on
				// single-track repeat.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString((R.string.repeating_current_song)));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString((R.string.repeat_is_off)));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is a track index and the group id picks the action; id -1 is left to the
	 * superclass. Each handled group returns true even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		int menuType = mi.getItemId();
		if (menuType == -1) {
			return super.onContextItemSelected(mi);
		}
		int subType = mi.getGroupId();

		switch (subType) {
			case 6:	// track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuType);
					if (item != null) {
						item.type.isLiveStream();
						// Only the pending track is set here; the fetch itself starts in
						// onPrepareDialog when the progress dialog is shown.
						pendingTrack = item;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 1:	// ringtone
				if (ringtoneMenuEnabled) {
					// Ringtone, notification and alarm each need the write-settings grant first
					// and the storage permission afterwards, both reached through
					// handleRingtoneRequest.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, menuType);
					} else {
						requestWriteSettingsPermission(1, menuType);
					}
				}
				return true;
			case 2:	// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, menuType);
					} else {
						requestWriteSettingsPermission(2, menuType);
					}
				}
				return true;
			case 3:	// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, menuType);
					} else {
						requestWriteSettingsPermission(3, menuType);
					}
				}
				return true;
			case 4:	// share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {

						AudioItem item = playlist.getItem(menuType);
						if (item != null) {
							String description = buildTrackDescription(item);
							// An empty description falls back to the station name from
							// fallbackTextId.
							if (description.length() == 0) {
								description = getString(R.string.listening_to, StationNames.getName(this, fallbackTextId));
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
			case 11:	// download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuType);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Two PendingIntents are built, each with its own code from
						// RequestCodes.next(). One reloads the playlist file and travels inside
						// the play intent; the other is the play intent itself, passed with the
						// download request as its autoplay intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", menuType);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264220_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}
						Intent loadIntent = Radio264220_PlaylistManager.createLoadIntent(this, "Radio264220_playlist.json");
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent carrying the same uri, autoplay flag and play intent goes to
						// AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
							intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264220");
					}
				}
				return true;
			case 12:	// download
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuType);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// A bound cache service queues the download; otherwise a DOWNLOAD intent
						// with autoplay off is sent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
							return true;
						}
						Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			case 13:	// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(menuType);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			case 14:
			case 15:	// play
				playTrack(menuType);
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264220");
				return true;
			case 16:	// pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:	// stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:	// reset progress
				// When the row is the service's current track, playback is stopped before the
				// saved progress is reset to 0. Other rows only get the reset, which needs the
				// cache service. The rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuType)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(menuType), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(menuType), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:	// delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuType);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(mi);
		}
	}

	/**
	 * Sets up controls and the list, restores dialog and menu state, then decides how the playlist
	 * arrives, before themes and ads are applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264220_activity_title);

		// The control bar stub is inflated with radio_controls. With NO_ID as the inflated id, the
		// inflated root keeps the id from its layout, and a failed inflation hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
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

		boolean restoredTrackInfo = false;
		// Restores the track-info dialog data, title text and menu flags written by
		// onSaveInstanceState; a restored pending track makes the playlist load below use max age
		// 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = (pendingTrack != null);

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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only without saved state, so recreation after
			// rotation does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		// When the manager is idle, an expandable playlist is requested from its saved file with a
		// 24-hour max age, or 0 when track info was shown or being fetched, and arrives later by
		// broadcast. Otherwise the playlist is built at once from the resource arrays and shown.
		if (!Radio264220_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264220_track_types, R.array.Radio264220_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				long maxAgeMillisecs = PAGE_TIME;
				if (showingTrackInfo || restoredTrackInfo) {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264220/radio_playlist_1041433_437239_264220";
				expander = expander.fromResources(this, R.array.Radio264220_track_files, R.array.Radio264220_track_titles, R.array.Radio264220_track_descriptions, R.array.Radio264220_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistSortMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {

			// While the manager is busy, its broadcast will deliver the playlist. A fresh create
			// still works out the expandable and refresh flags, and an expansion in progress shows
			// the refresh progress.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264220_track_types, R.array.Radio264220_track_files);
			}

			if (Radio264220_PlaylistManager.isExpanding(this)) {
				updateRefreshActionState();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}	// onCreate()

	/**
	 * Cancelling the progress dialog stops the running fetch and discards the dialog. The info
	 * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both
	 * of its exits clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pd = null;

		switch (id) {
			case DLG_GETTING_TRACK_INFO:
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancellation acts only while a fetch is recorded; cancel(true) allows
						// the background work to be interrupted.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			case DLG_VIEW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share becomes an action button when enabled. The refresh item is kept only while needRefresh
	 * is set, and a progress request made before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareButtonEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshActionState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave result false fall through to the superclass, including both shuffle items
	 * after their mode is applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final int id = menuItem.getItemId();
		boolean result = true;

		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Saving the scroll position first lets refreshList scroll back to it after
				// PLAYLIST_EXPANDED.
				savePlaylistPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264220");
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.share:
			{
				String description = "";
				// The share text prefers the service's now-playing text, unless it is the no-track
				// text, plus a remote item's uri. It then falls back to the playlist's current
				// item, and finally to the station name.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildTrackDescription(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, StationNames.getName(this, fallbackTextId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
			}
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				result = false;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 * retainedInstance is reset here and set again when the instance is retained across a
	 * configuration change.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaylistPosition();
		retainedInstance = false;
	}

	/**
	 * For the info dialog, nothing is filled unless showingTrackInfo is set and the view exists.
	 * Each of the artist, album, year, stream and description sections shows its heading, divider
	 * line and text when its field is non-empty, and hides all three otherwise; an empty title
	 * shows the no-title text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DLG_VIEW_TRACK_INFO: {

				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleText;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText = getString(R.string.track_has_no_title);
					} else {
						titleText = trackInfoTitle;
					}
					titleTextView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the trackInfoScrollY saved before recreation or the 0 set
							// for a new track.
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// The progress dialog starts one of three fetches. Live streams get stream info,
			// unless the uri failed before, in which case empty info is shown at once. Assets get
			// tags from the file opened in the playlist's folder, and other items get remote tags
			// from the uri. Without a pending track, the progress dialog is removed.
			case DLG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrack = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
								@Override
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Codes -3 and -1 record the uri in lastBadHtml, so the next
									// request for it skips the fetch.
									if (code == -3 || code == -1) {
										lastBadHtml = item.uri;
									}
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					pendingTrack = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// Fields and dialogs are changed in a runnable posted to the handler.
							// A null result keeps the item's title and blank artist, album and
							// year, and a blank tag title also falls back to the item title.
							final String title = info != null ? info.title : null;
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DLG_GETTING_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DLG_VIEW_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show what the playlist itself knows about the track
										removeDialog(DLG_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DLG_VIEW_TRACK_INFO);
									}
								});
							}
						}
						return;
					}
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
			default:
				break;
		}	// switch()
	}	// onPrepareDialog()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * The request code is the request type from handleRingtoneRequest, and a grant runs
	 * setAsRingtone on the pending track. An empty result array, as when the request is
	 * interrupted, counts as a refusal. Both pending values are cleared whatever the outcome, even
	 * for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}	// onRequestPermissionsResult()

	/**
	 * Only expandable playlists are refreshed. After an expansion the playlist is expanded again,
	 * and after a save it is reloaded with the 24-hour max age; other statuses leave it as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264220_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PAGE_TIME);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	// onRestoreInstanceState()

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate. The pending track is stored only while a fetch is
	 * under way, and the scroll offset only while the info dialog is showing; otherwise onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	}	// onSaveInstanceState()

	/**
	 * Binds with a START intent unless bound or binding. Each receiver is created and registered
	 * only when absent, and onStop unregisters and clears it, so each start registers it once. The
	 * closing syncPlaybackUi has an effect only if the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases what onStart set up. The title view and seek bar are dropped so they are looked up
	 * again, which makes syncPlaybackUi write the title anew.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio264220_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();

		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}	// onStop()

	/**
	 * A base color of -1 leaves the control bar's background unchanged. The text color is applied
	 * either way, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
		if (baseColor != -1) {

			toolbarBaseColor = baseColor;

			LinearLayout barPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (barPanel != null) {
				barPanel.setBackgroundColor(toolbarBaseColor);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Neither a successful nor a failed ringtone change is reported to the user
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlist manager results to the screen and the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced: the service counts as using this playlist
				// when it has none or holds the same one as the old playlist.
				boolean playlistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat is kept from the current playlist and shuffle comes from getPlaylistSortMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistSortMode();
				Playlist pl = Radio264220_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again, and the controls resync and start blinking
					// if the service is paused on it.
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// PLAYLIST_NOT_LOADED starts an expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but without saving, since the expansion was requested with
				// SAVE_AFTER_EXPANDING. The refresh progress stops even if no playlist came back.
				boolean playlistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistSortMode();
				Playlist pl = Radio264220_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dalroren.radio.al.alam.Radio264220.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					// The STATUS extra is a PlaylistStatus name; only an expansion error stops the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}	// class PlaylistManagerReceiver

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}	// onReceive()
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only while the service holds this playlist. A state change updates title, buttons,
		 * blinking and progress, then redraws the rows so each shows its state. A null STATE extra
		 * makes valueOf throw NullPointerException.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop, the title is cleared unless it currently shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}	// switch()
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}

			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Without a SEEK_POSITION extra, the position counts as 0.
					final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int curPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(curPos));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track text. While stopped, any other text is
				// replaced by an empty title, unless the title already shows the no-track text.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}	// onReceive()
	}

	/** Brings the cache states of the playlist's items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read from the background thread; it must be set
		 * before execute.
		 */
		Radio264220 host;

		/**
		 * For each item with a cache record, a cached flag is cleared when isWifi is false or the
		 * file is gone. A DOWNLOADED record becomes cached when both hold, and is reset to NONE
		 * otherwise.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean didAnything = false;
			if (host.playlist != null && host.audioCacheService != null) {

				boolean hasCachingAccess = NetworkState.isWifi();
				boolean hasDownloadAccess = NetworkState.isDownloadAllowed();
				if (host.audioService != null) {

					boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// For another playlist, the value of isUpdatedItem does not matter, since both
					// later uses also test isCurrentPlaylist.
					AudioItem lastPlayedItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int count = host.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filename = item.uri;
						boolean isUpdatedItem = item.isSameAs(lastPlayedItem);

						if (host.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = host.audioCacheService.getItem(filename);
							if (cacheItem.cached) {
								if (!(hasCachingAccess && host.cachedFileExists(cacheItem.fileName))) {
									host.audioCacheService.markCached(filename, false);
									didAnything = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasCachingAccess && host.cachedFileExists(cacheItem.fileName)) {
									host.audioCacheService.markCached(filename, true);
								} else {
									host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								didAnything = true;
							}

							CacheItem.CacheState playState = cacheItem.state;
							// Queued records are queued again on the cache service when downloads
							// are allowed. Records left PLAYING or STREAMING become STOPPED for
							// any item other than the service's current one in this playlist.
							if (hasDownloadAccess && playState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.audioCacheService.queueDownload(item.uri);
								}
							} else if (playState == CacheItem.CacheState.PLAYING || playState == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isUpdatedItem) {
									host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									didAnything = true;
								}
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused, and stays as is otherwise.
						if (isCurrentPlaylist && isUpdatedItem) {

							if (host.audioService.isPlaying()) {
								host.audioCacheService.setItemStatus(filename, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								didAnything = true;
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								didAnything = true;
							}
						}
					}	// for() loop

				} else {
					// Without a service, only the cached and downloaded checks run.
					int count = host.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filename = item.uri;

						if (host.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = host.audioCacheService.getItem(filename);
							if (cacheItem.cached) {
								if (!(hasCachingAccess && host.cachedFileExists(cacheItem.fileName))) {
									host.audioCacheService.markCached(filename, false);
									didAnything = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasCachingAccess && host.cachedFileExists(cacheItem.fileName)) {
									host.audioCacheService.markCached(filename, true);
								} else {
									host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								didAnything = true;
							}
						}
					}	// for() loop

				}
			}
			// The flag tells onPostExecute whether any record changed.
			return new Boolean(didAnything);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * The rows are redrawn only when a record changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object value) {
			Boolean boolValue = (Boolean)value;
			if (!isCancelled() && boolValue && host.recyclerView != null) {
				RecyclerView.Adapter listAdapter = host.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
