/*
 * Shows one station's playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a separate playlist manager service loads, expands and saves the playlist JSON and replies
 * by local broadcast. onCreate either builds the playlist from resource arrays or asks the manager
 * for it; PlaylistManagerReceiver then swaps in the manager's list, hands it to the service and
 * redraws the adapter. onStart binds the service and registers three receivers, which onStop
 * removes again. One-shot auto-play flags are consumed by whichever of onServiceConnected and
 * refreshPlaylistAdapter first sees both a playlist and a service.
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

public class Radio264548 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of the activity; isParentReachable asks it with the
	 * fixed "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Key passed to StationNames.getName to build fallback share text when no track text is
	 * available; -1 is its initial value.
	 */
	int stationId = -1;

	/**
	 * Last text passed to setTrackTitle. It is kept even while the title view is missing, so
	 * onSaveInstanceState can store it and onCreate can put it back.
	 */
	private String statusText;
	/**
	 * Together with pendingRingtoneType, this carries a ringtone request across the permission
	 * rationale dialog, the system write-settings screen and the permission callback. The request
	 * code is 1 for ringtone, 2 for notification sound and 3 for alarm. A value of -1 in both
	 * fields means nothing is pending, and every exit path resets both fields.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index chosen in the context menu, taken from the menu item id by
	 * onContextItemSelected. It later becomes the index argument of setRingtoneFromItem.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. It is reset to -1 after the first attempt, so a later playlist refresh does not
	 * restart playback.
	 */
	private int autoPlayTrack = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * True on a fresh launch that did not come from a notification. It asks for the first track to
	 * start once a playlist and the service are both available, and is cleared after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework retains state across a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Whether the resource arrays describe an expandable playlist. This decides between loading
	 * the saved JSON and building the list directly, and whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh progress should show once the refresh menu item exists, because
	 * expansion can start before onCreateOptionsMenu runs.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; when false the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist shown by the adapter. It may be replaced by the manager's list or by the
	 * service's own instance, so code should reread this field rather than keep a copy of it.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until unbind in onStop. serviceBinding marks
	 * that a bind was requested, so onStart does not issue a second bindService before the first
	 * one connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop, so a pending cache scan does not update the list after the
	 * activity stops.
	 */
	private CacheRefreshTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;

	private Toast toast = null;

	private MenuItem refreshMenuItem;

	/**
	 * Track-info dialog state. showingTrackInfo is true while dialog 2 is up. pendingInfoItem is
	 * the item whose info is being fetched while dialog 3 shows. infoTask is the running fetch,
	 * kept so it can be cancelled. The first two survive recreation through the saved bundle; the
	 * task does not.
	 */
	boolean showingTrackInfo;
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last stream whose info request failed with one of the codes checked in onError.
	 * isNewHtml compares against it so that stream is not queried again. The field is volatile, so
	 * a write on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Colors applied to the playback controls. The text and accent colors start at a fixed default
	 * and are replaced by applyToolbarColor, either from the toolbar theme or from a supplied
	 * swatch.
	 */
	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * Which context menu actions are offered. As initialized, only sharing is enabled;
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneMenuAllowed = false;
	private boolean notificationMenuAllowed = false;
	private boolean alarmMenuAllowed = false;
	private boolean shareMenuAllowed = true;
	/**
	 * Decides whether the share action is pinned to the toolbar or removed from the options menu.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Content view of track-info dialog 2, created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset shown by track-info dialog 2. They are set just before showDialog(2)
	 * and read by onPrepareDialog. They are also saved and restored across recreation, so a
	 * reopened dialog shows the same content and position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheLoader;

	/**
	 * Flipped on each blink tick so the time label alternates between visible and invisible.
	 */
	private boolean tickerToggle = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed the
	 * activity, which is the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it reconciles this activity's playlist with the one
	 * the service holds, then performs any pending one-shot auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. The code below still checks audioService for
			// null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// onStop stops the blink timer, so the timer is restarted here when the service is
			// paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// When both sides have a playlist and they are the same playlist, the activity adopts
			// the service's instance. The current index and player state are then shared instead
			// of diverging between two copies.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// The service already has this playlist: use its instance.
					if (playlist.isSamePlaylist(serviceList)) {
						// The adapter is pointed at the same instance, so row states follow the
						// service.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service holds no playlist or an empty one, so it receives this
					// activity's list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play runs at most once per launch. An explicit track index from the launch
				// intent wins over the default first track, and the early return skips the
				// first-track branch. As in refreshPlaylistAdapter, it starts only when the service
				// is stopped, or paused on a different playlist.
				boolean playOnChanged = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (playOnChanged) {
						playTrack(autoPlayTrack);
					}
					// Clearing both flags here keeps refreshPlaylistAdapter from starting the
					// track a second time.
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (playOnChanged) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference is left as it was.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file and then
	 * requests this activity's own cache file to be loaded, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264548_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility, so one full blink takes two timer ticks. Nothing happens
			// while the time view is missing.
			if (currentTimeView != null) {
				if (tickerToggle) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				tickerToggle = !tickerToggle;
			}
		}
	});

	/**
	 * Builds the share sentence for an item. With a title, the present values of artist, album and
	 * year are appended in parentheses, in that order, separated by commas. For a remote item the
	 * uri follows after a space. Without a title the uri alone is used, or an empty string when
	 * the uri is missing too. The result is always wrapped in the listening_to format.
	 */
	private String formatTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0) {
				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;
				boolean artistPresent = artistString != null && artistString.length() > 0;
				boolean albumPresent = albumString != null && albumString.length() > 0;
				boolean yearPresent = yearString != null && yearString.length() > 0;
				StringBuilder sb;
				// Example: title "Song", artist "Ann", empty album and year "Y" gives "Song (Ann,
				// Y)". Only album "Live" gives "Song (Live)". With none of the three set, "Song"
				// is left unchanged.
				if (artistPresent || albumPresent || yearPresent) {
					String extra = " (";
					if (artistPresent) {
						extra += artistString;
						if (albumPresent) {
							extra += ", " + albumString;
						}
						if (yearPresent) {
							sb = new StringBuilder();
							sb.append(extra);
							extra = ", ";
							extra = sb.append(extra).append(yearString).toString();
						}
					} else if (albumPresent) {
						extra += albumString;
						if (yearPresent) {
							sb = new StringBuilder();
							sb.append(extra);
							extra = ", ";
							extra = sb.append(extra).append(yearString).toString();
						}
					} else if (yearPresent) {
						sb = new StringBuilder();
						extra = sb.append(extra).append(yearString).toString();
					}
					extra += ")";
					titleString += extra;
				}
				// A remote item with title "Song" and uri "u" becomes "Song u", so the shared text
				// carries the stream address.
				if (item.isRemote()) {
					if (titleString.length() > 0) {
						titleString += " ";
					}
					titleString += item.uri;
				}
				trackText = titleString;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * The playlist itself goes to the manager through its static setter, not through the intent.
	 * It is set before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.action.SAVE", null, this, Radio264548_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264548_playlist.json");
		Radio264548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
		return;
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once write-settings access exists.
	 * Without storage permission it either shows a rationale dialog or asks directly, and the work
	 * resumes in onRequestPermissionsResult. With permission it maps the request code to a
	 * RingtoneManager type and calls setRingtoneFromItem at once.
	 */
	private void requestSetRingtone(int requestCode, int ringtoneType) {
		// These are stored before any dialog, so the asynchronous callbacks know which action and
		// which item to resume.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The positive button requests again with pendingRequestCode, so the result arrives
			// with the same code 1, 2 or 3. The negative button, the default case and cancel all
			// drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio264548.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}

			// The result arrives in onRequestPermissionsResult under this request code, which
			// reads the item index from pendingRingtoneType. The fields are therefore not cleared
			// on this path.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission is already granted here. Codes other than 1, 2 and 3 fall through without
		// action, and the pending fields are cleared either way.
		int retType;
		switch (requestCode) {
		case 1:
			retType = RingtoneManager.TYPE_RINGTONE;
			setRingtoneFromItem(ringtoneType, retType);
			break;
		case 2:
			retType = RingtoneManager.TYPE_NOTIFICATION;
			setRingtoneFromItem(ringtoneType, retType);
			break;
		case 3:
			retType = RingtoneManager.TYPE_ALARM;
			setRingtoneFromItem(ringtoneType, retType);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 * Dismissing by back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks the user to grant system write-settings access. The positive button opens the system
	 * screen for this package with request code 50, and onActivityResult resumes the pending
	 * request if access was granted.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(settingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
		return;
	}

	/**
	 * Asks the manager to load the saved playlist JSON, passing how old the file may be. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.action.LOAD", null, this, Radio264548_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264548_playlist.json");
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
		return;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
	 * in it. If the service holds the same playlist under a different instance, the current index
	 * is carried over. If it holds a different playlist, the method returns early and the service
	 * keeps its own list.
	 */
	private void applyPlaylistToService(Playlist updatedPlaylist) {
		if (audioService == null || updatedPlaylist == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			// When the service list already matches the activity's current list, the index
			// carry-over is skipped and only the player state is copied.
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSamePlaylist(updatedPlaylist)) {
					// Different playlist, so don't restore anything.
					return;
				}

				// Same playlist: carry the current item over to the new list.
				int currentIndex = serviceList.getCurrentIndex();
				// The stored index is reused only while it still points at the item the service
				// reports as current. Example: the service index is -1 and its current item X sits
				// at position 6 of the updated list. indexOf returns 6, with indexOfUri as the
				// fallback match by uri, so 6 becomes the new current index.
				if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
					// Use the audio service's current item to find the index in the new list.
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						currentIndex = updatedPlaylist.indexOf(playingItem);
						if (currentIndex == -1) {
							// try to find index using URI
							currentIndex = updatedPlaylist.indexOfUri(playingItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}

				// check index
				if (updatedPlaylist.isValidIndex(currentIndex)) {
					// An index of -1, or one past the end of the updated list, leaves the list's
					// own current index untouched.
					updatedPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// Keep the player state of the service.
			updatedPlaylist.playerState = audioService.getState();
		}

		// Player state was copied from the service whenever the service held a playlist. The
		// service receives the updated list when it had no playlist, when the lists match, or when
		// they are the same playlist; a different playlist returned earlier.
		audioService.setPlaylist(updatedPlaylist);
		audioService.playerType = 3;
		return;
	}

	/**
	 * The title view is looked up lazily because playTrack and onStop clear the cached reference.
	 * statusText is stored even when the view is not found.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}

		return;
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}

		return;
	}

	/**
	 * The pause button shows only when playback is reported and the service holds this playlist;
	 * otherwise the play button shows. When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingThisPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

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

		return;
	}

	/**
	 * Syncs the title, time label and buttons with the service, but only while the service holds
	 * this playlist. Otherwise the controls are left untouched.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}

		boolean playingThisPlaylist = isPlayingThisPlaylist();
		if (!playingThisPlaylist) {
			return;
		}

		if (audioService.hasTrack()) {
			// Update track title.
			if (trackTitleView == null) {
				// The title is refreshed from the service only when the view reference is null,
				// which playTrack and onStop cause. Otherwise now-playing text arrives through
				// broadcasts.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// A position of -1 is shown as 0:00.
			int offset = audioService.getPosition();
			String time;
			if (offset != -1) {
				time = TimeFormatter.format(offset);
			} else {
				time = "0:00";
			}
			setCurrentTimeText(time);

			// If music is playing, update the time again in 1 second.
			if (audioService.isPlaying() && currentTimeView != null) {
				// Removing the callback first keeps a single one-second update chain alive even
				// when this runs repeatedly. progressUpdater reschedules itself while playback
				// continues.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}

		// Update the play/pause button states.
		updatePlayPauseButtons(audioService.isPlaying());
		return;
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The template playlist goes through the static setter: path, shuffle from
	 * getShuffleMode, repeat off and this class name as id. The resource ids, file name and save
	 * flag travel in the intent. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264548_PlaylistManager.class);

		Playlist.PlaylistExpander def = new Playlist.PlaylistExpander(this);
		def.path = "Radio264548/radio_playlist_1041433_437239_264548";
		def.source = Playlist.PlaylistSource.AUTOMATIC;
		def.shuffleMode = getShuffleMode();
		def.repeatMode = Playlist.RepeatMode.OFF;
		def.id = getClass().getName();

		// Hand the new playlist to the manager.
		Radio264548_PlaylistManager.setCurrentPlaylist(def.build());

		int playlistFilesResID = R.array.Radio264548_track_files;
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", playlistFilesResID);

		int playlistTitlesResID = R.array.Radio264548_track_titles;
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", playlistTitlesResID);

		int playlistDescriptionsResID = R.array.Radio264548_track_descriptions;
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playlistDescriptionsResID);

		int playlistTypesResID = R.array.Radio264548_track_types;
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTypesResID);

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264548_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshAction();
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three types this class uses.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid and that the item is not a live stream. Each failure shows a long toast and stops.
	 * Only after all checks pass is SetRingtoneService started with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		String state = Environment.getExternalStorageState();
		boolean writeable = Environment.MEDIA_MOUNTED.equals(state);
		if (!writeable) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msg, duration).show();
			return;
		}

		if (playlist == null) {
			int msgId = R.string.error_no_playlist;
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msgId, duration).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			int msgId = R.string.error_could_not_get_selected_item;
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msgId, duration).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, msg, duration).show();
			return;
		}

		// Notification and alarm sounds always pass this test. The ringtone type also needs
		// canSetRingtone, which fails on devices whose phone type is none.
		if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
			// Set the item as the ringtone.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			// Ringtones can't be set on devices without telephony.
			int duration = Toast.LENGTH_LONG;
			int msgId = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(this, msgId, duration).show();
		}

		return;
	}

	/**
	 * Shows refresh progress by expanding the refresh action view. If the options menu has not
	 * been built yet, the flag makes onCreateOptionsMenu do this later.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
		return;
	}

	/**
	 * Collapses the refresh action if present and always drops the deferred request, so a later
	 * menu build shows no progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;

		return;
	}

	/**
	 * Fills the track-info fields for a stream item and shows dialog 2. The work is posted to the
	 * handler, so it runs on the UI thread even when called from a task callback. Progress dialog
	 * 3 is removed first.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo preloadedStreamInfo) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // remove "getting info" dialog
					String EOL = System.getProperty("line.separator");
					StreamInfo streamInfo = preloadedStreamInfo;
					// StreamInfo.empty() is compared by reference, so only that exact instance
					// counts as no data. Example: title "Radio" and song "Tune" give "Radio", two
					// line separators, then "Tune". The metadata block starts with the online text
					// when status is non-zero.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String nameLabel = item.title;
						String aboutLabel = streamInfo.getSongTitle();
						if (aboutLabel.length() > 0) {
							nameLabel += EOL + EOL + aboutLabel;
						}
						trackInfoTitle = nameLabel;
						String metadata = getString(streamInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						metadata += EOL + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ EOL + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
							+ EOL + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
							+ EOL + getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = metadata;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so those fields are emptied and
					// onPrepareDialog hides their sections. The scroll offset restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // show track info dialog
					isNewHtml(item.uri);
				}
			});
		}

		return;
	}

	/**
	 * Starts the given playlist index. The playlist's current index is set first, even when the
	 * adapter lookup then fails and the method returns without starting anything. With a service,
	 * it hands over the playlist and sends a play intent carrying the index.
	 */
	private void playTrack(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(selectedIndex);
		}
		if (selectedItem == null) {
			return;
		}

		// Signal the audio service to start playback of the selected track.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", selectedIndex);
			// After the play intent is sent, the cached title view is nulled, so the next
			// updatePlaybackUi fetches the now-playing title. When not yet bound, the same intent
			// is used to bind, and onServiceConnected then refreshes the UI.
			startService(intent);

			// Clear title.
			trackTitleView = null;

			// Bind to the service if necessary.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				// Update full UI.
				updatePlaybackUi();
			}
		}
		return;
	}

	/**
	 * Returns true only for a non-null uri that differs from the last one whose info request
	 * failed; null never counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean result;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}

	/**
	 * Attaches the adapter on first use and otherwise swaps its playlist. It then scrolls to the
	 * row saved by savePlaybackState and runs the one-shot auto-play if a playlist and the service
	 * are both present. With neither auto-play flag set, it returns without clearing anything.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264548);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean samePlaylistPlaying = false;
			boolean playOnChanged = false;

			// A track index from the launch intent wins over the default first track. Playback
			// starts only when the service is stopped, or paused on a different playlist. Example:
			// when the service is paused on this same playlist, the pause is kept and only the
			// flags are cleared.
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSamePlaylist(serviceList)) {
					samePlaylistPlaying = true;
				}

				if (audioService.isStopped()) {
					playOnChanged = true;
				} else if (audioService.isPaused()) {
					if (!samePlaylistPlaying) {
						playOnChanged = true;
					}
				}
				if (playOnChanged) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSamePlaylist(serviceList)) {
					samePlaylistPlaying = true;
				}

				if (audioService.isStopped()) {
					playOnChanged = true;
				} else if (audioService.isPaused()) {
					if (!samePlaylistPlaying) {
						playOnChanged = true;
					}
				}
				if (playOnChanged) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}

		return;
	}

	/**
	 * The preferences file holding shuffle and repeat modes. It is opened by a fixed name rather
	 * than per activity.
	 */
	private SharedPreferences getAudioPreferences() {
		final SharedPreferences preferences = getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Precedence is the saved PLAYLIST_MODE, then the activity's playlist, then the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				mode = Playlist.ShuffleMode.valueOf(modeName);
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

	// Save shuffle state to current playlist object, audio service's playlist object,
	// and saved settings (shared preferences).
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		Playlist serviceList = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

		return;
	}

	/**
	 * Pushes the repeat mode to the service and to the activity's playlist, and saves it under
	 * REPEAT_MODE. The service is updated through its setter rather than through its playlist
	 * field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		return;
	}

	/**
	 * One Toast is reused, so rapid messages replace the text instead of stacking. Empty or null
	 * messages are ignored.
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
		return;
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * playing. False when either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}

		if (playlist == null) {
			return false;
		}

		Playlist serviceList = audioService.getPlaylist();
		boolean result = playlist.isSamePlaylist(serviceList);
		return result;
	}

	/**
	 * Below Android M there is no runtime grant for system settings, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as able; only PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean canSetRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs the cache service to resolve the file path. A null or empty name is never available.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1).
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Also stores the player state and current index alongside the scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other row starts that track and logs a play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264548");
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes. The ringtone entry also requires telephony. The track-info
	 * entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuAllowed && canSetRingtone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264548_activity_title);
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
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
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
	 * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. If
	 * access is still missing, the pending request is dropped. Otherwise it resumes through
	 * requestSetRingtone, which next checks storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			} else if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
				requestSetRingtone(pendingRequestCode, pendingRingtoneType);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
		return;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Dispatches the control buttons by view id. Play hands the playlist to the service and sends
	 * its current index, or 0 without a playlist. Pause and stop only send the service action.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264548");
			}
		} else {
			if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else {
				if (viewId == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					// When the service holds this playlist, previous and next go to the service.
					// Otherwise only the local current index moves and the list is redrawn,
					// without starting playback.
					if (viewId == R.id.prev) {
						if (isPlayingThisPlaylist()) {
							Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(intent);
						} else if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
							if (adapterBase != null) {
								adapterBase.notifyDataSetChanged();
							}
						} else {
							int msgId = R.string.error_no_playlist;
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(this, msgId, duration).show();
						}
					} else {
						if (viewId == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(intent);
							} else if (playlist != null) {
								playlist.advance(Playlist.AdvanceReason.MANUAL);
								RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
								if (adapterBase != null) {
									adapterBase.notifyDataSetChanged();
								}
							} else {
								int msgId = R.string.error_no_playlist;
								int duration = Toast.LENGTH_LONG;
								Toast.makeText(this, msgId, duration).show();
							}
						} else {
							// Toggles between SEQUENTIAL and SHUFFLE; any mode other than
							// SEQUENTIAL switches to sequential.
							if (viewId == R.id.indicator_shuffle) {
								Playlist.ShuffleMode shuffleMode = getShuffleMode();
								if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
									shuffleMode = Playlist.ShuffleMode.SHUFFLE;
									String msg = getString(R.string.audio_shuffle_is_on);
									setShuffleMode(shuffleMode, msg);
								} else {
									shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
									String msg = getString(R.string.audio_shuffle_is_off);
									setShuffleMode(shuffleMode, msg);
								}
							} else {
								if (viewId == R.id.indicator_repeat) {
									// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
									// missing playlist or mode counts as OFF.
									Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
									switch (repeatMode) {
									case OFF:
										repeatMode = Playlist.RepeatMode.ONE_TRACK;
										String repeatOneMessage = getString(R.string.repeating_current_song);
										setRepeatMode(repeatMode, repeatOneMessage);
										break;
									case ONE_TRACK:
										repeatMode = Playlist.RepeatMode.ALL_TRACKS;
										String repeatAllMessage = getString(R.string.repeating_all_songs);
										setRepeatMode(repeatMode, repeatAllMessage);
										break;
									case ALL_TRACKS:
										repeatMode = Playlist.RepeatMode.OFF;
										String repeatOffMessage = getString(R.string.repeat_is_off);
										setRepeatMode(repeatMode, repeatOffMessage);
										break;
									default:
										return;
									}
								}
							}
						}
					}
				}
			}
		}

		return;
	}

	/**
	 * Decodes a context menu choice: the item id is the row position and the group id is the
	 * action. An id of -1 and unknown groups go to the superclass; groups handled here return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int mode = item.getGroupId();
		switch (mode) {
		// Shows progress dialog 3, and onPrepareDialog then starts the fetch for pendingInfoItem.
		case 6:
			// Get track info.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingInfoItem = selectedItem;
					showDialog(3); // show "getting info" dialog
				}
			}

			break;

		// Groups 1 to 3 need system write-settings access first. With access they go on to the
		// storage permission check in requestSetRingtone. Without it, the settings dialog keeps
		// the same code and index pending.
		case 1: {
				if (ringtoneMenuAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
			}
			break;

		case 2: {
				if (notificationMenuAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
			}
			break;

		case 3: {
				if (alarmMenuAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
			}
			break;

		// Builds share text for the chosen row. It falls back to the station name when
		// formatTrackText gives empty text.
		case 4: {
				if (shareMenuAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = formatTrackText(audioItem);
							if (message.length() == 0) {
								String stationName = StationNames.getName(this, stationId);
								message = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							int msgId = R.string.error_could_not_get_selected_item;
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(this, msgId, duration).show();
						}
					} else {
						int msgId = R.string.error_no_playlist;
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, msgId, duration).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;

		// Downloads the track and plays it when done. Two PendingIntents get separate
		// RequestCodes.next() values so they do not collide: a playlist load intent, and a play
		// intent that carries it. A bound cache service receives the play intent directly;
		// otherwise the cache service is started with a DOWNLOAD intent carrying it.
		case 11: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist thisPlaylist = playlist;

						String titleFromItem = playlistItem.title;
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						String prefix = Radio264548_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (titleFromItem != null && !titleFromItem.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", titleFromItem);
						}

						Intent loadIntent = Radio264548_PlaylistManager.createLoadIntent(this, "Radio264548_playlist.json");
						PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.download(playlistItem.uri, false, true, pending);
							} else {
								// Generate service start intent.
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pending);
								startService(downloadIntent);
							}
						} else {
							int msgId = R.string.error_unable_to_start_audio_service;
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(this, msgId, duration).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264548");
						return true;
					}
				}
			}
			break;

		// Queues a download without auto-play, through the bound cache service or a DOWNLOAD start
		// intent.
		case 12: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(playlistItem.uri);
						} else {
							// Generate service start intent.
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", playlistItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
			}
			break;

		// Needs the bound cache service; without it nothing is cancelled, yet the switch still
		// reports the item as handled.
		case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
						return true;
					}
				}
			}
			break;

		// Resets stored progress to 0. If the row is the service's current item in this playlist,
		// playback stops first. The list is redrawn when something changed.
		case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

		// Deletes the cached file for the row, through the bound service or a DELETE start intent.
		case 19: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playlistItem.uri);
						} else {
							// Generate service start intent.
							Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", playlistItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
			}
			break;

		// Both groups play the row just like a tap on it.
		case 15:
		case 14: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264548");
			}
			break;

		// Pause, here, and stop, in the next group, act only when the row is the current item of
		// the playlist the service holds.
		case 16: {
				if (audioService != null && playlist != null) {
					boolean pausingPlaying = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						pausingPlaying = true;
					}
					if (pausingPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

		case 17: {
				if (audioService != null && playlist != null) {
					boolean stoppingPlaying = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						stoppingPlaying = true;
					}
					if (stoppingPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, restores saved view state and reads launch extras, then obtains the
	 * playlist in one of three ways. If the manager is already loading or expanding, nothing new
	 * starts and its broadcast will deliver the list. An expandable playlist loads the saved JSON.
	 * Otherwise the list is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean autoPlayOnStart = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264548_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID as the inflated id keeps the id the root view has in the layout. A null
			// inflation result hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize UI components.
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
		// A fixed size lets RecyclerView skip a relayout when items change but its own size does
		// not.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read persisted view state ...
		if (savedInstanceState != null) {
			// Restore "show track info" dialog state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Read under the same key that onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// Restore the track info contents.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text if any.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore "refresh in progress" indicator state.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restore whether the playlist is expandable.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read intent extras and start playback if necessary.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh launch reads the extra, so a recreated activity does not restart the
			// track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayOnStart is false here, so auto-play depends on a fresh launch that was not
		// opened from a notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification) || autoPlayOnStart;

		// Load or expand playlist as necessary.
		if (Radio264548_PlaylistManager.isLoadingOrExpanding(this)) {
			// A restored instance keeps its saved flags, while a fresh one derives them. Refresh
			// progress shows only while the manager is expanding, not when it is merely loading.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio264548_track_types, R.array.Radio264548_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264548_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio264548_track_types, R.array.Radio264548_track_files);
			if (playlistExpandable) {
				// Load the saved playlist file.
				long maxAge = 0;
				if (!showingTrackInfo && pendingInfoItem == null) {
					// Refresh if the saved playlist file is more than a day old.
					maxAge = 1000L * 60 * 60 * 24;
				}
				// An expandable playlist always offers refresh. maxAge is 86,400,000 ms (one day)
				// normally, and 0 when a track-info dialog is being restored.
				needRefreshAction = true;
				loadPlaylist(maxAge);
			} else {
				// For a non-expandable playlist, the list is built synchronously and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander def = new Playlist.PlaylistExpander(this);
				def.path = "Radio264548/radio_playlist_1041433_437239_264548";
				Playlist.PlaylistExpander tracks = def.fromResources(this, R.array.Radio264548_track_files,
					R.array.Radio264548_track_titles,
					R.array.Radio264548_track_descriptions,
					R.array.Radio264548_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		}

		// Allows the user to adjust volume while music is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the initial display rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info in trackInfoView; dialog 3 is an indeterminate progress shown
	 * while info is fetched. OK or cancel on dialog 2 clears showingTrackInfo, so the dialog is
	 * not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

			result = builder.create();
			return result;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task, interrupting it if started,
			// and forgets the item.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3); // remove "getting info" dialog
					}
				}
			});

			result = progressDialog;
			return result;

		default:
			result = super.onCreateDialog(id);
			return result;
		}
	}

	/**
	 * Pins or removes the share action, then keeps the refresh item only when needRefreshAction is
	 * set. A deferred progress request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Toolbar - Share action.
		if (shareActionVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshAction();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		return;
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding is left to onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
		return;
	}

	/**
	 * Shuffle choices keep handled false, so the superclass still sees the item. Repeat choices
	 * act only with a playlist. The result is true when either this method or the superclass
	 * handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (itemId) {
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		// Always shows the no-current-track toast.
		case R.id.goto_current_track:
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, R.string.no_current_track, duration).show();

			handled = true;
			break;

		// Saves the scroll position before expanding, so the refreshed list reopens at the same
		// row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264548");
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Prefers the service's now-playing text, skipping the no_track placeholder, and appends
		// the uri of a remote item. Without a service track it uses formatTrackText on the
		// playlist's current item. With no text at all it falls back to the station name.
		case R.id.share:
			String contentText = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					contentText = getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (contentText.length() > 0) {
						contentText += " ";
					}
					contentText += playingItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					contentText = formatTrackText(playlistItem);
				}
			}

			if (contentText.length() == 0) {
				String name = StationNames.getName(this, stationId);
				contentText = getString(R.string.listening_to, name);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}

		boolean result;
		if (!handled && super.onOptionsItemSelected(item)) {
			result = true;
		} else if (handled) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Saves scroll and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configurationChanging = false;
		return;
	}

	/**
	 * For dialog 2, fills the title, using a placeholder when it is empty. Each of artist, album,
	 * year, stream and description shows with its heading and divider only when it has text. For
	 * dialog 3, starts the info fetch for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String tempString;

		if (id == 2) {
			// Show or hide each section based on whether
			// we have data to display.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tempString = trackInfoTitle;
					} else {
						tempString = getString(R.string.track_has_no_title);
					}
					titleView.setText(tempString);
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text has a height
						// to scroll through.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							Runnable action = new Runnable() {
								@Override
								public void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(action);
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams query the stream server unless their uri failed before; in that
				// case empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask newTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// A stream whose server has no info is not asked again.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						});
						infoTask = newTask;
						newTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				// pendingInfoItem is needed again when the task finishes
				pendingInfoItem = item;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						if (info != null) {
							onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
						} else {
							onTrackInfoLoaded(null, null, null, null);
						}
					}

					// A missing title falls back to the item's own title. Artist, album and year
					// may stay null, and their sections are then hidden.
					public void onTrackInfoLoaded(String title, String artist, String album, String year) {
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3); // remove "getting info" dialog
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2); // show track info dialog
					}
				};
				// Assets open from the playlist folder when one is set. Example: folder "music"
				// and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
				if (item.isAsset()) {
					AssetInfoTask newTask = new AssetInfoTask(callback);
					infoTask = newTask;
					try {
						String filePath = item.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + filePath : filePath;
						newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				// Any other item is read remotely by its uri.
				RemoteInfoTask newTask = new RemoteInfoTask(callback);
				infoTask = newTask;
				newTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3); // remove "getting info" dialog
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Codes 1 to 3 come from requestSetRingtone. On grant, the item index saved in
	 * pendingRingtoneType is used; on denial nothing happens. The pending fields are cleared for
	 * every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int retType;
				switch (requestCode) {
				case 1:
					retType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromItem(pendingRingtoneType, retType);
					break;
				case 2:
					retType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromItem(pendingRingtoneType, retType);
					break;
				case 3:
					retType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromItem(pendingRingtoneType, retType);
					break;
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return from a stop, status EXPANDED re-expands the list, and SAVED reloads it with a
	 * maximum age of 86,400,000 ms (one day).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264548_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
		return;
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
	 * Set when the framework retains state across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the live view and
	 * written only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save the "show track info" dialog state.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewTarget = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewTarget != null) {
				trackInfoScrollY = scrollViewTarget.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info contents.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the "refresh in progress" indicator state.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		// Save the refresh action state
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save whether the playlist is expandable.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		outState.putString("StatusText", statusText);
		return;
	}

	/**
	 * Binds the service unless it is bound or a bind is in flight. Then registers local receivers
	 * for service state, ringtone results and manager results. Each receiver is created only when
	 * null, and onStop nulls it, so repeated starts never register one twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		IntentFilter filter;

		// Bind to the audio service if necessary.
		if (!serviceBound && !serviceBinding) {
			// The start intent carries player type 3, like the other intents this class sends to
			// the service.
			serviceBinding = true;
			Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Create the audio service receiver if necessary.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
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

		// Create the receiver for the SetRingtone service.
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create the receiver for the PlaylistManager.
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
		return;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then cancels
	 * the cache scan, unbinds, unregisters every receiver, stops blinking and progress updates,
	 * and drops cached views. Nulling trackTitleView makes updatePlaybackUi refresh the title
	 * after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist.
		if (playlistExpandable && !Radio264548_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the audio service receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtone service receiver.
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the PlaylistManager receiver.
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		blinkTimer.stop();
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Clear cached UI component references.
		trackTitleView = null;
		seekBar = null;

		// Remove refresh progress from the action bar.
		hideRefreshAction();
		return;
	}

	@Override
	protected void onToolbarSwatchReady(int bodyBackgroundColor, int titleTextColor) {
		// A value of -1 means no body color was supplied; applyToolbarColor treats a title color
		// of -1 the same way.
		if (bodyBackgroundColor != -1) {
			toolbarColor = bodyBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleTextColor);
		return;
	}

	/**
	 * A titleTextColor of -1 means the text color comes from the toolbar theme, if one is set;
	 * otherwise the given color is used. The accent starts as that text color and is adjusted
	 * against the theme. The play, pause and stop icons and both labels are tinted with the text
	 * color.
	 */
	private void applyToolbarColor(int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarTextColor = titleTextColor;
		}

		// Accent color
		// Start with toolbar title colour as default:
		toolbarAccentColor = toolbarTextColor;

		// Then adjust for contrast with the toolbar theme colour.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
		}

		// play/pause icons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		// track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		// time label
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		// stop icon
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		return;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		int layout = R.layout.audio_main;
		setContentView(layout);
		return;
	}

	/**
	 * BroadcastReceiver that receives broadcast messages from the SetRingtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are received but need no UI change here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
			return;
		}
	}

	/**
	 * Receives messages from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED swap in the manager's playlist, keep the old repeat mode, take
		 * shuffle from getShuffleMode, hand the list to the service and redraw. NOT_LOADED falls
		 * back to expanding. An expansion error hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap. A service without a playlist also counts, so it
				// receives the new list below.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playingThisPlaylist = true;
					}
				}
				// Repeat is kept from the current playlist on every load, and shuffle comes from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// getShuffleMode still sees the old playlist here, so with no saved preference the
				// old shuffle mode carries over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Radio264548_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					// A loaded list is saved back at once. For an expanded list, the expand intent
					// already asked for a save.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// The blink timer restarts when the service is paused on the loaded list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playingThisPlaylist = true;
					}
				}

				// Apply repeat/shuffle modes to the expanded playlist.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Radio264548_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.dalroren.radio.al.alam.Radio264548.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status name must match a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}

			return;
		}
	}

	/**
	 * Receives cache broadcasts without acting on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
			return;
		}
	}

	/**
	 * BroadcastReceiver that receives various broadcast messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to service broadcasts only while the service holds this playlist. State changes
		 * set the buttons, time label and blink timer, then redraw the rows. Position updates move
		 * the seek bar and time. Text changes update the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Most actions pertain only to our own playlist, so
			// if that's not playing, we can immediately stop here.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			String label = null;
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped:
					// Stopped resets the time to 0:00, shows the label steadily, and clears the
					// title unless it already shows the no_track text.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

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
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused starts blinking the time label; Playing stops the blinking and shows the
				// label.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int offset = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(offset);
					String time = TimeFormatter.format(offset);
					setCurrentTimeText(time);
				} else {
					int offset = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(offset));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				label = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While the service is stopped, real text is
				// replaced by an empty title unless the current title already is the no_track
				// text.
				if (label == null || label.length() == 0) {
					label = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Don't show now-playing text while the player is stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							label = "";
						}
					}
				}
				setTrackTitle(label);
			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
			return;
		}
	}

	/**
	 * Implements a runnable to periodically update the seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Every second while playing, copies the service position to the seek bar and time label.
		// It reschedules itself on the seek bar, or on the time view when there is no seek bar. It
		// stops when playback stops or the service is gone, and onStop removes it from both views.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int offset = audioService.getPosition();
				String time;
				if (offset != -1) {
					seekBar.setProgress(offset);
					time = TimeFormatter.format(offset);
					setCurrentTimeText(time);
				} else {
					seekBar.setProgress(offset);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int offset = audioService.getPosition();
				String time;
				if (offset != -1) {
					time = TimeFormatter.format(offset);
					setCurrentTimeText(time);
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			return;
		}
	};

	/**
	 * Determines the cache status of the playlist items in the background.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Runs in the background to reconcile each playlist item's cache entry with file presence,
		 * the NetworkState checks and the service's current track. It returns true when any entry
		 * changed, so onPostExecute can redraw the list. The loops check isCancelled on every
		 * item, so onStop's cancel ends them early.
		 */
		Radio264548 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			String uri;
			Playlist playlistToCheck = activity.playlist;
			boolean changed = false;

			if (playlistToCheck != null && activity.audioCacheService != null) {
				boolean cachingAllowed = NetworkState.isWifi();
				boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSamePlaylistRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentAudioItem;
					if (isSamePlaylistRunning) {
						currentAudioItem = activity.audioService.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry stays cached only when caching is allowed and its
								// file exists. A downloaded but unmarked entry becomes cached
								// under the same test, or reverts to NONE.
								if (cacheItem.cached) {
									if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
										// Disallowed or missing: mark as uncached.
										activity.audioCacheService.markCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										// Disallowed or missing: mark as not downloaded.
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items resume downloading when auto-download is allowed.
								// Items marked playing or streaming that are no longer the
								// service's current item become STOPPED.
								if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylistRunning || !isCurrentItem)) {
									// Not playing any more: mark as stopped.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// according to the service state.
							if (isSamePlaylistRunning && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached and downloaded checks run, and play
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									// Disallowed or missing: mark as uncached.
									activity.audioCacheService.markCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										// Disallowed or missing: mark as not downloaded.
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
			return;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		}
	}
}
