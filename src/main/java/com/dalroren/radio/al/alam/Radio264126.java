/*
 * Shows a radio playlist in a scrolling list, with play, pause and stop controls that drive a
 * bound background audio service. onStart binds the service and registers local broadcast
 * receivers for playback state, ringtone results and playlist manager replies; onStop saves,
 * unbinds and unregisters them. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by a playlist manager service that answers by broadcast and
 * hands the result over through a static slot. Shuffle and repeat choices are written to shared
 * preferences and pushed to both the local playlist and the service's copy. A row's context menu
 * offers asynchronous track info, sharing, and setting the track as a ringtone, notification or
 * alarm sound after settings and storage permission checks.
 */
package com.dalroren.radio.al.alam;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so one instance handles every user action on the screen.
 */
public class Radio264126 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Passed to StationNames.getName to build the fallback share text when no track description is
	 * available.
	 */
	int stationIndex = -1;

	/**
	 * Last text given to setTrackTitle; saved in instance state and compared against the no-track
	 * string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * The running metadata lookup; cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Item whose info is being fetched; saved under "GettingTrackInfo" so that, after recreation,
	 * the managed progress dialog can find it again in onPrepareDialog.
	 */
	AudioItem trackInfoItem;

	/**
	 * pendingType is 1, 2 or 3 for ringtone, notification or alarm, and also serves as the
	 * permission request code; -1 in both fields means no request is waiting.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of stacking another toast.
	 */
	private Toast toast = null;

	/**
	 * Both colours are recomputed by applyToolbarColor; tintColor starts equal to themeColor and
	 * is replaced only when the toolbar theme attribute resolves.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * serviceBinding is set before bindService so onStart does not bind a second time while a
	 * connection is still pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Obtained in onCreate, which runs before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each flag both decides whether onCreateItemContextMenu adds the matching entry and is
	 * rechecked in onContextItemSelected before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item stays as an always-visible toolbar action; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped by the blink runnable after each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is being built on the main thread, so work posted to it from task
	 * callbacks runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Control bar background taken from onToolbarSwatchReady when it reports a colour other than
	 * -1.
	 */
	private int swatchColor;

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				// The view is shown when blinkOn is true and hidden otherwise, and blinkOn flips
				// afterwards; starting from false, the first tick hides the time and the second
				// shows it again.
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	private AudioService audioService;
	/**
	 * Reconciles the two playlists once the service is bound: an empty service list receives ours,
	 * while a matching one replaces ours so both sides share one instance. Any pending auto-play
	 * is then started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; onDestroy clears this
			// field, so each later use checks for null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist handover so the title, time and buttons reflect the service
			// immediately.
			updateFromService();

			// Restarts blinking when the service is paused on this playlist, pairing with the stop
			// in onStop.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist t_playlist = audioService.getPlaylist();
				// Autoplay is switched off so that handing over the list on bind does not by
				// itself start playback.
				if (t_playlist == null || t_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// Adopting the service's object lets the list rows show the service's current
					// index and state; the adapter is pointed at the same instance.
					if (playlist.isSamePlaylist(t_playlist) == true) {
						playlist = t_playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(t_playlist);
						}
					}
				}

				// autoPlayTrack comes from the launching intent. It plays only when the service is
				// stopped, or paused on another playlist, so a track already playing or paused
				// here is not restarted; both triggers are then cleared so this runs once, and the
				// return skips the startPlayback branch.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
					return;
				}
				else if (startPlayback) {
					if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)) {
						playTrack(0);
					}
					startPlayback = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Selects the shared cache data file first and then requests loading of this screen's own
		// cache file.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264126_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			// Drops the loader as well as the bound flag when the cache service goes away.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered in onStart for SetRingtoneService's set and error broadcasts; neither action
	 * changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the seek bar and time once a second. It reposts itself only while the service
	 * reports playing, so the chain ends by itself after pause or stop; onStop removes it from
	 * both views it may be posted on.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows "0:00" and
					// the bar receives -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Records the request first so the permission callbacks can finish it. With storage permission
	 * already granted it sets the sound at once; otherwise it asks, using the type as request
	 * code, and onRequestPermissionsResult maps that code back to the sound type and reads
	 * pendingPosition.
	 */
	private void checkWriteStorageAndSet(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Types map as 1 to ringtone, 2 to notification and 3 to alarm; any other value sets
			// nothing.
			switch (pendingType) {
				case 1:
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after immediate use so neither onActivityResult nor
			// onRequestPermissionsResult repeats the request.
			pendingType = -1;
			pendingPosition = -1;
		}
		else {
			// The rationale dialog appears when the platform reports the user has declined before;
			// OK requests the permission with pendingType as code, while cancel, the negative
			// button or backing out drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264126.this, new String[] { Manifest
										.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// type equals the pendingType just stored, so the result callback can map it the
				// same way.
				ActivityCompat.requestPermissions(this, new String[] { Manifest
						.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	/**
	 * Fills the track info fields for a live stream and shows the dialog. Work is posted to the
	 * main-thread handler because the caller may be a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Cleared first so onSaveInstanceState no longer saves a lookup that has finished.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// removeDialog discards the managed progress dialog, so the next request
					// builds a new one and onPrepareDialog starts a new lookup.
					removeDialog(DIALOG_PROGRESS);

					String shoutcastDescription;
					// empty() is compared by identity, so only that exact object counts as "no
					// info".
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");

						// With title "Morning" and song "News", the result is "Morning", two line
						// separators, then "News"; an empty song title leaves just "Morning".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;

						// A non-zero status picks the online text; current and unique listeners,
						// peak listeners, max listeners and bitrate then follow, each on its own
						// line.
						shoutcastDescription = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, Integer
										.valueOf(streamInfo.currentListeners), Integer
										.valueOf(streamInfo.uniqueListeners))
								+ separator
								+ getString(R.string.metadata_peak_listeners, Integer
										.valueOf(streamInfo.peakListeners))
								+ separator
								+ getString(R.string.metadata_max_listeners, Integer
										.valueOf(streamInfo.maxListeners))
								+ separator
								+ getString(R.string.metadata_bitrate, Integer
										.valueOf(streamInfo.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						// An empty description makes onPrepareDialog hide the stream section.
						shoutcastDescription = "";
					}

					trackInfoShoutcast = shoutcastDescription;

					// Cleared so tags left from an earlier file lookup are not shown for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Must be set before showDialog, because onPrepareDialog fills the view only
					// while this is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The local playlist and the service's playlist may be different objects, so both receive the
	 * mode. The mode's name is committed under PLAYLIST_MODE, where getPlaylistMode reads it
	 * first, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist t_playlist = null;

		if (audioService != null)
			t_playlist = audioService.getPlaylist();

		if (t_playlist != null)
			t_playlist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String shuffleModeString = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", shuffleModeString);
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0)
				showToast(message);
		}
	}

	/**
	 * Sets the service through its setter and the local list directly, then commits the mode's
	 * name under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String repeatModeString = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeString);
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0)
				showToast(message);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by which; the cancel
	 * listener covers back presses and touches outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClicked, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok,  buttonClicked)
				.setNegativeButton(android.R.string.cancel, buttonClicked)
				.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml. For example, after "u"
	 * fails, isNewHtml("u") is false and the lookup is skipped, while isNewHtml("v") is true; a
	 * null URL gives false.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew = false;

		if (url != null) {
			if (url.equals(lastBadHtml) == false)
				isNew = true;
		}

		return isNew;
	}

	/**
	 * On OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks the grant and continues with the storage check using the stored
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
								Radio264126.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is remembered in
	 * showRefreshProgress and onCreateOptionsMenu expands the item later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			showRefreshProgress = false;
		}
		else
			showRefreshProgress = true;
	}

	/**
	 * Always clears the remembered request, even when the menu has not been created.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		showRefreshProgress = false;
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * A colour of -1 means take the toolbar theme's text colour; any other value is used as given.
	 * The chosen colour is applied to the play, pause and stop icons and to the title and time
	 * text, and the accent colour is computed from the same theme with themeColor passed along.
	 */
	private void applyToolbarColor(int color) {

		// onCreate passes -1, and onToolbarSwatchReady passes the swatch's title text colour.
		if (color == -1) {
			int attributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attributeId != 0) {
				Context style = ThemeUtils.getThemedContext(this, attributeId);
				themeColor = ThemeUtils.getTextColor(style);
			}
		}
		else
			themeColor = color;
		tintColor = themeColor;

		int attributeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attributeId != 0) {
			Context style = ThemeUtils.getThemedContext(this, attributeId);
			tintColor = ThemeUtils.getAccentColor(style, themeColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView item = (TextView)findViewById(R.id.track_title);
		if (item != null)
			item.setTextColor(themeColor);

		item = (TextView)findViewById(R.id.time_current);
		if (item != null)
			item.setTextColor(themeColor);

		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null)
			icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for the ringtone type only, that the device
	 * has a phone radio. Each failure shows a long toast; success starts SetRingtoneService with
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position) == true)
					item = playlist.getItem(position);

				if (item != null) {
					if (item.type.isLiveStream()) {
						int stringId = R.string.unable_to_set_live_stream;
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(stringId, typeName), Toast.LENGTH_LONG).show();
					}
					else {
						// Without a phone radio only the ringtone is refused; notification and
						// alarm sounds still go ahead.
						if (isCellularAvailable() == false && type == RingtoneManager.TYPE_RINGTONE) {
							int stringId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else {
					int stringId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				int stringId = R.string.error_no_playlist;
				Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			int stringId = R.string.unable_to_set_no_external_storage;
			String name = getRingtoneTypeName(type);
			Toast.makeText(this, getString(stringId, name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = -1;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
		}

		if (stringId == -1)
			throw new IllegalArgumentException("Invalid type: " + type);

		return getString(stringId);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		String activityName = "Radio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Builds the playlist description from the asset path with automatic source, the stored
	 * shuffle mode, repeat off and the class name as id, and places it in the manager's static
	 * slot. The intent carries the four track array resource ids, the JSON file name and a
	 * save-after-expanding flag; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR
	 * reply.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio264126_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264126/radio_playlist_1041433_437239_264126";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The same id as the list built directly from resources in onCreate.
		expander.id = getClass().getName();

		Radio264126_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264126_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264126_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264126_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264126_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264126_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts the refresh spinner; it is hidden on PLAYLIST_EXPANDED, on ERROR_EXPANDING and in
		// onStop.
		showRefreshAction();
	}

	/**
	 * The menu's refresh item, or null before the menu exists or when refresh is removed.
	 */
	private MenuItem refreshItem;
	private boolean showRefreshProgress;

	/**
	 * May be replaced by the service's instance on bind or by the playlist manager's result.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the list is expandable; it keeps the refresh item in the menu and is saved in
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set while the activity hands over a retained instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True on a fresh launch that did not come from a notification; consumed once by
	 * onServiceConnected or updateList.
	 */
	private boolean startPlayback;
	/**
	 * Chooses between loading through the playlist manager and building from resources, and makes
	 * onStop save the list.
	 */
	private boolean playlistExpandable;

	/**
	 * Views are looked up lazily; onStop drops the title view and seek bar so they are found
	 * again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Asks the manager to load the saved JSON no older than maxAgeMillis. onCreate passes 0 when
	 * track info was showing or being fetched and 24 hours otherwise; PLAYLIST_NOT_LOADED makes
	 * the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.action.LOAD", null, this,
				Radio264126_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264126_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list is placed in the manager's static slot before the SAVE intent is sent.
	 */
	private void saveCurrentPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.action.SAVE", null, this,
				Radio264126_PlaylistManager.class);

		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264126_playlist.json");
		Radio264126_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the player state and
	 * current index, in this activity's private preferences rather than the shared mode file.
	 * Nothing is written when the layout manager is missing; updateList scrolls back to listIndex.
	 */
	private void savePreferences() {

		int firstVisibleItem = 0;

		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playerState;
						editor.putString("playerState", state.name());

						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists only, so it is true whether the service is playing, paused or stopped on
	 * this list.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Pulls the title, elapsed time and button state from the service. It does nothing unless
	 * isPlayingThisPlaylist() holds. While playing it starts the one-second progress updates, which
	 * repeat only as long as the service keeps playing.
	 */
	private void updateFromService() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// A cached view means the title is already set; after onStop or playTrack clears
				// the cache, the title is refreshed from the service.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps only one chain of one-second updates
						// running.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
				setTimeText("0:00");

			// Runs even when the service has no track, so the buttons reset along with the time.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check only applies from
	 * that level up.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(Radio264126.this);

		return hasPermission;
	}

	private void updatePlayButtons(boolean playPressed) {
		// Pause shows only when play was pressed and the service is on this playlist; otherwise
		// play shows. A playing service on another list still leaves play visible here.
		boolean playActive = playPressed && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (playActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

// Start Audio List View helper methods

	private String describeItem(AudioItem item) {
		String name = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				name = item.title;

				String album = item.album;
				String year = item.year;
				String extra = item.description;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasExtra = (extra != null) && (extra.length() > 0);

				if (hasAlbum || hasYear || hasExtra) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear)
							name += ", " + year;

						if (hasExtra)
							name += ", " + extra;
					}
					else {
						if (hasYear) {
							name += year;
							if (hasExtra)
								name += ", " + extra;
						}
						else if (hasExtra)
							name += extra;
					}

					name += ")";
				}

				if (item.isRemote())
					name += (name.length() > 0 ? " " : "") + item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
				name = item.uri;
		}

		name = getString(R.string.listening_to, name);

		return name;
	}

// End Audio List View helper methods

	private void updateList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264126));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist t_playlist = audioService.getPlaylist();
				boolean playlists_ok = playlist.isSamePlaylist(t_playlist);

				if (audioService.isStopped() || (audioService.isPaused() && playlists_ok == false)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// With neither trigger set there is nothing to start, so startPlayback is left as
				// it is.
				if (!startPlayback)
					return;

				Playlist t_playlist = audioService.getPlaylist();
				boolean playlists_ok = playlist.isSamePlaylist(t_playlist);

				if (audioService.isStopped() || (audioService.isPaused() && playlists_ok == false)) {
					playTrack(0);
				}
			}

			startPlayback = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Activity.MODE_PRIVATE);
	}

	/**
	 * Uses the stored mode first, then the local playlist's, then the service's, and finally
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", null);
			if (shuffleModeString != null)
				shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

//Start Audio Cache methods

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		public void onReceive(Context context, Intent intent) {
		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * Matches the cache service's records with files on disk and with the service's playback, off
	 * the main thread. doInBackground returns whether any row changed, and onPostExecute refreshes
	 * the list only if so and if not cancelled. activity must be set before execute, because it is
	 * dereferenced without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio264126 activity;

		protected final Object doInBackground(Object[] args) {
			boolean listChanged = false;

			// Needs both a playlist and a bound cache service; otherwise nothing changes.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cached files count only on Wi-Fi; downloads are queued only when NetworkState
				// allows them.
				boolean shouldCache = NetworkState.isWifi();
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playlistsOk = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, each row is compared with the empty
					// item instead of the service's track.
					AudioItem currentItem = playlistsOk ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					// The cancellation check on each pass lets onStop's cancel end the loop early.
					for (int i = 0; i < itemCount && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean audioItemCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// Off Wi-Fi a cached entry is unmarked. On Wi-Fi it stays cached
								// only while its file exists, so a deleted file is unmarked.
								if (cacheItem.cached) {
									if (shouldCache == false) {
										activity.audioCacheService.markCached(fromUri, false);
										listChanged = true;
									}
									else {

										boolean fileExists = false;

										if (shouldCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);

											if (new File(filePath).exists())
												fileExists = true;
										}

										if (fileExists == false) {
											activity.audioCacheService.markCached(fromUri, false);
											listChanged = true;
										}
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldCache == false) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									else {

										boolean fileExists = false;

										if (shouldCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);

											if (new File(filePath).exists())
												fileExists = true;
										}

										if (fileExists == true) {
											activity.audioCacheService.markCached(fromUri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										}
									}

									listChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are handed to the download queue only for
								// downloadable, non-live items.
								if (allowDownloads == true && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() == true && item.type.isLiveStream() == false) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current track becomes STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!playlistsOk || !audioItemCurrent) {
											activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
											listChanged = true;
										}
									}
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service's
							// state even if the cache service has no record of it.
							if (playlistsOk == true && audioItemCurrent == true) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == true)
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);

									listChanged = true;
								}
								else if (activity.audioService.isPaused() == true) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else {
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									if (shouldCache == false) {
										activity.audioCacheService.markCached(fromUri, false);
										listChanged = true;
									}
									else {

										boolean fileExists = false;

										if (shouldCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);

											if (new File(filePath).exists())
												fileExists = true;
										}

										if (fileExists == false) {
											activity.audioCacheService.markCached(fromUri, false);
											listChanged = true;
										}
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldCache == false) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									else {

										boolean fileExists = false;

										if (shouldCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
											String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);

											if (new File(filePath).exists())
												fileExists = true;
										}

										if (fileExists == true) {
											activity.audioCacheService.markCached(fromUri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										}
									}

									listChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so onPostExecute can unbox it from Object.
			return new Boolean(listChanged);
		}

		protected final void onPostExecute(Object result) {
			boolean listChanged = ((Boolean)result).booleanValue();

			if (isCancelled() == false && listChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		protected final void onCancelled() {
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED updates
	 * buttons, time and blinking; POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED and
	 * ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");

				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// Stopping resets bar, time and buttons, stops blinking and makes the time
						// visible again because a blink may have left it hidden; the title is
						// blanked unless it already shows the no-track text.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updatePlayButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Preparing:
						// Pause is shown during preparation, before playback actually begins.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						break;
					case Playing:
						// updateFromService restarts the one-second progress updates.
						updateFromService();
						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayButtons(false);

						// Pausing starts the blink; Playing, Preparing and Stopped stop it.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// Row icons follow the new state; recyclerView is set in onCreate before any
				// receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The time follows the broadcast position, defaulting to 0 when the extra is
					// absent.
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

				// Empty text becomes the no-track string. While stopped, other text is blanked if
				// the title is not already the no-track string; for example, "Song" arriving after
				// a stop shows an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// Only runs when the service's list differs from the current local list but is the
				// same playlist as the new one; a service on an unrelated playlist returns without
				// any handover. The old index is kept if the service's current item is still
				// there; otherwise the item is searched for, then its URI. For example, old index
				// 4 holding the current item keeps 4, and a missing item leaves the index
				// untouched.
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
						return;

					int oldTrackIndex = servicePlaylist.getCurrentIndex();
					int newTrackIndex = -1;

					if (oldTrackIndex != -1) {
						AudioItem oldItem = servicePlaylist.getItem(oldTrackIndex);
						AudioItem newItem = audioService.getCurrentItem();
						if (AudioItem.areSame(oldItem, newItem)) {
							newTrackIndex = oldTrackIndex;
						}
					}

					if (newTrackIndex == -1) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newTrackIndex = newPlaylist.indexOf(item);
							if (newTrackIndex == -1)
								newTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
					}

					if (newPlaylist.isValidIndex(newTrackIndex) == true)
						newPlaylist.setCurrentIndex(newTrackIndex);
				}

				// Copying the state lets the rows show the service's playback.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist, which hands the new list over
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Registered in onStart for the playlist manager's replies. It adopts loaded or expanded
	 * lists, expands when loading fails, and hides the spinner after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the old copy of this one.
				boolean needAutoPlay = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					needAutoPlay = true;

				// The repeat mode is carried over from the current list, and the shuffle mode
				// comes from getPlaylistMode. Neither value is read from the stored file.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist t_playlist = Radio264126_PlaylistManager.getCurrentPlaylist();

				if (t_playlist != null) {
					// The manager's list is adopted, keeping the current repeat mode and the
					// stored shuffle mode.
					playlist = t_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before updateList so pending auto-play sees the
					// service's playlist; the list is saved afterwards.
					syncServicePlaylist(playlist);

					updateList();
					saveCurrentPlaylist();

					// audioService is non-null here, because needAutoPlay is true only when it is.
					if (needAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateFromService();

					// Resumes blinking if the service is paused on the new list.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED but without saving, since the expand request
				// already asked for a save; the spinner is hidden even when no list was produced.
				boolean needAutoPlay = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					needAutoPlay = true;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist t_playlist = Radio264126_PlaylistManager.getCurrentPlaylist();

				if (t_playlist != null) {
					playlist = t_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					if (needAutoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus playlistStatus;

				String playlistStatusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				// An absent status ends handling, and an unknown name makes valueOf throw. Only
				// ERROR_EXPANDING hides the spinner.
				if (playlistStatusName != null)
					playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
				else
					return;

				switch (playlistStatus) {
					default:
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
				}
			}
		}
	}

	/**
	 * Sets the local index, fetches the row's item through the adapter, and gives the service the
	 * playlist with a play action for that index. Nothing is sent without an item or a service; if
	 * the service is not yet bound, it is bound with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
				startService(svcIntent);

				// Clearing the cached view makes updateFromService() set the new track title.
				trackTitleView = null;

				// serviceBinding marks the pending bind so onStart does not start another.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateFromService();
				}
			}
		}
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264126_activity_title);
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the title colour is passed on, and
	 * -1 there means the theme colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.swatchColor);
		}

		applyToolbarColor(titleTextColor);
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

// Start Lifecycle methods

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						checkWriteStorageAndSet(pendingType, pendingPosition);
					}
				}
				else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * For expandable lists, an EXPANDED manager status triggers a new expansion and a SAVED status
	 * a reload with the manager's default age; other statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio264126_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(Radio264126_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onPause() {
		super.onPause();

		// Saves the scroll row, player state and current index each time the screen leaves the
		// foreground.
		savePreferences();
		retainingInstance = false;
	}

	protected void onDestroy() {
		// Cancelling stops a pending lookup from delivering into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds with a START action and player type extra, unless a bind is done or pending. Each
	 * receiver is registered only while its field is null, and onStop nulls them, so restarts
	 * never register twice. updateFromService does nothing while audioService is null.
	 */
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;

			Intent svcIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
					AudioService.class);

			svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateFromService();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds, and unregisters all three receivers. It also removes both progress callbacks, drops
	 * cached views and hides the spinner.
	 */
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Radio264126_PlaylistManager.isSaving(Radio264126.this) == false) {
				saveCurrentPlaylist();
			}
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
		blinkTimer.stop();

		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

// End Lifecycle methods

	protected void onUserLeaveHint() {
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Radio264126.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

// Start Option menu

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (showRefreshProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share text comes from the service's now-playing text, unless it is the no-track string, plus
	 * the item's URI when it is remote. Without a service track it describes the local current
	 * item, and finally falls back to the station name.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			default:
				break;
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, track);

					AudioItem webPageItem = audioService.getCurrentItem();
					if (webPageItem != null && webPageItem.isRemote()) {
						nowPlaying += (nowPlaying.length() > 0 ? " " : "") + webPageItem.uri;
					}
				}
				else {
					if (playlist != null) {
						int currentTrackIndex = playlist.getCurrentIndex();
						if (currentTrackIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlaying = describeItem(currentItem);
						}
					}
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(send);

				handled = true;

				break;
			}
			case R.id.shuffle_mode_on:
				// These cases leave handled false, so after the mode is set the item is also
				// passed to super.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
				}

				handled = true;

				break;
			case R.id.refresh: {
				// Saves the scroll row before re-expanding, so the rebuilt list can scroll back to
				// it.
				savePreferences();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264126");
				handled = true;
				break;
			}

		}

		// Returns super's answer for unhandled items and true otherwise.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

// End Option menu
// Start Context menu

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id names the action and the item id carries the row position;
		// onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the sound types and 4
		// share; the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				String headerTitle = item.title;
				menu.setHeaderTitle(headerTitle);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isCellularAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 goes to super. Groups 1 to 3 need write-settings access first, then storage.
	 * Group 4 shares and 6 opens track info, while 11 to 19 download with autoplay, queue, cancel,
	 * play, pause, stop, reset progress or delete the cached file.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							checkWriteStorageAndSet(1, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(1, position);
							return true;
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							checkWriteStorageAndSet(2, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(2, position);
							return true;
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						int position = item.getItemId();
						if (canWriteSettings()) {
							checkWriteStorageAndSet(3, position);
							return true;
						}
						else {
							requestWriteSettingsPermission(3, position);
							return true;
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent send = null;
						int stringId;

						if (playlist != null) {
							int position = item.getItemId();
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlaying = describeItem(audioItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

								send = new Intent(Intent.ACTION_SEND);
								send.setType("text/plain");
								send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								stringId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							stringId = R.string.error_no_playlist;
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}

						if (send != null) {
							startActivity(send);
							return true;
						}
					}
					break;
				case 6: {
					int position = item.getItemId();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					// The progress dialog's onPrepareDialog starts the lookup for trackInfoItem.
					return true;
				}
				case 11:
					if (playlist != null) {
						int position = item.getItemId();
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							// Each PendingIntent gets its own request code, because intents that
							// differ only in extras would otherwise resolve to the same
							// PendingIntent.
							int requestCode = RequestCodes.next();

							Playlist t_playlist = playlist;
							String name = audioItem.title;

							Intent play_intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
									AudioService.class);

							play_intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							play_intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

							if (t_playlist != null) {
								play_intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", t_playlist.id);
							}

							play_intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
									Radio264126_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty()) {
								play_intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", name);
							}

							// The play intent also carries a pending intent that reloads the saved
							// playlist file.
							Intent pl_load_intent = Radio264126_PlaylistManager.createLoadIntent(this, "Radio264126_playlist.json");
							PendingIntent pl_load_pending_intent = PendingIntent.getService(
									this, RequestCodes.next(),
									pl_load_intent, 0);

							play_intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									pl_load_pending_intent);

							PendingIntent pending_intent = PendingIntent.getService(
									this, requestCode,
									play_intent, 0);

							if (pending_intent != null) {
								// Uses the bound cache service directly, or sends a DOWNLOAD
								// intent to start it otherwise.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false,
											true, pending_intent);
								}
								else {
									Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pending_intent);

									startService(intent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();

								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264126");
						}
					}

					return true;
				case 12 :
					if (playlist != null) {
						int position = item.getItemId();
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					return true;
				case 13 :
					if (playlist != null && audioCacheService != null) {
						int position = item.getItemId();
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					return true;
				case 14:
				case 15:
					playTrack(item.getItemId());

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264126");

					return true;
				case 16: {
					if (audioService != null && playlist != null) {
						int position = item.getItemId();

						Playlist t_playlist = audioService.getPlaylist();
						// Pause, stop and reset act on playback only when the row is the current
						// track of the playlist the service holds.
						boolean playlist_ok = playlist.isSamePlaylist(t_playlist) && playlist.isCurrentIndex(position);

						if (playlist_ok) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent svcIntent = new Intent(audioService.getPauseAction(), null, Radio264126.this,
									audioService.getClass());
							startService(svcIntent);
						}
					}

					return true;
				}
				case 17: { // Stop
					if (audioService != null && playlist != null) {
						int position = item.getItemId();

						Playlist t_playlist = audioService.getPlaylist();
						boolean playlist_ok = playlist.isSamePlaylist(t_playlist) && playlist.isCurrentIndex(position);

						if (playlist_ok) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent svcIntent = new Intent(audioService.getStopAction(), null, Radio264126.this,
									audioService.getClass());
							startService(svcIntent);
						}
					}

					return true;
				}
				case 18 :
					if (audioService != null && playlist != null) {
						int position = item.getItemId();

						Playlist t_playlist = audioService.getPlaylist();
						boolean playlist_ok = playlist.isSamePlaylist(t_playlist) && playlist.isCurrentIndex(position);

						boolean dataSetChanged = false;

						// For the current row playback stops before progress resets to 0; any
						// other row just has its stored progress reset.
						if (playlist_ok) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.stopPlayback();
							dataSetChanged = true;

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
							dataSetChanged = true;
						}

						if (dataSetChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					return true;
				case 19 : { // Delete local file
					if (playlist != null) {
						int position = item.getItemId();
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								String fromUri = audioItem.uri;
								audioCacheService.deleteItem(fromUri);
							}
							else {
								Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}

			// Reached when a group's flag is off or sharing produced no intent; the item still
			// counts as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

// End Context menu

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264126");
	}

	/**
	 * Track info builds an alert around an inflated view kept in trackInfoView for
	 * onPrepareDialog, and dismissing it clears showingTrackInfo. The indeterminate progress
	 * dialog's cancel stops a running task and removes the dialog so the next request builds a new
	 * one.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(Radio264126.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Radio264126.this);

				alertBuilder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = alertBuilder.create();

				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progressDialog;

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For track info it fills the title, using a fallback when empty, and shows each of the
	 * artist, album, year, stream and description sections only when its text is non-empty;
	 * otherwise the heading, rule and text are hidden. For progress it starts the lookup for
	 * trackInfoItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);

						titleText.setText(title);
					}

					View headingView = null;
					View lineView = null;
					TextView textView = null;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out;
								// trackInfoScrollY restores the position read in
								// onSaveInstanceState.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_PROGRESS: {
				final AudioItem item = trackInfoItem;
				// Posted so the removal happens after showDialog has finished showing the dialog.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
					return;
				}

				// A stream whose URI last failed shows just its title; otherwise StreamInfoTask
				// fetches metadata and showTrackInfo displays it.
				if (item.type.isLiveStream() == true) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
					}
					else {
						trackInfoItem = item;
						StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							public void onError(String url, int code) {
								// A failed lookup marks this URI as bad, so the next request for
								// it skips the network.
								lastBadHtml = item.uri;
							}
						};

						StreamInfoTask metadataTask = new StreamInfoTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
				else {
					// File items fill the artist, album, year and title tags; a null result only
					// removes the progress dialog.
					trackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						public void onTrackInfo(TrackInfo fileInfo) {
							if (handler != null) {
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_PROGRESS);

								if (fileInfo != null) {
									trackInfoTitle = fileInfo.title;
									trackInfoArtist = fileInfo.artist;
									trackInfoAlbum = fileInfo.album;
									trackInfoYear = fileInfo.year;

									trackInfoShoutcast = "";
									trackInfoDescription = "";

									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor fd = null;
							String fileName = item.uri;

							// The asset path gets the playlist folder prefix, so folder "f" and
							// URI "a.mp3" open "f/a.mp3".
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName))
								fileName = folderName + "/" + fileName;

							fd = getAssets().openFd(fileName);

							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Texts behind the track info dialog; they are saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * volatile, so a write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * True while the track info dialog is meant to be on screen.
	 */
	boolean showingTrackInfo;

	/**
	 * Codes 1 to 3 are the pendingType values; on a grant the sound is set for pendingPosition.
	 * The pending request is cleared afterwards for every code, including those passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saves the lookup in progress, the last failed URL, the dialog texts and scroll, the refresh
	 * flags and the title text; onCreate reads each back under the same keys.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read here because the dialog view is discarded on recreation.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reports true when no TelephonyManager is available, and false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean isCellularAvailable() {
		boolean isCellular = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			isCellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isCellular;
	}

	/**
	 * Row to play once when both service and playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved state and decides
	 * on auto-play. It then loads, builds or waits for the playlist, depending on the manager's
	 * state and whether the list is expandable.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264126_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady looks
			// up.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean autoPlayOnStartup = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item counts as showing info, which forces a fresh load below.
			if (trackInfoItem != null)
				autoPlayOnStartup = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read only on a fresh start, so recreation does not replay the auto-play.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlayback = (savedInstanceState == null) && (!fromNotification);
		// While the manager is already loading, its result will arrive through the receiver; only
		// the refresh flags are set and the spinner shown if it is expanding.
		if (Radio264126_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264126_track_types,
					R.array.Radio264126_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				boolean prev_show_info = showingTrackInfo || autoPlayOnStartup;
				// 1000 × 60 × 60 × 24 is 86,400,000 ms, one day, which fits in an int; 0 when
				// track info was showing or being fetched.
				long timeout = prev_show_info ? 0 : (1000 * 60 * 60 * 24);

				loadPlaylist(timeout);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264126/radio_playlist_1041433_437239_264126";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Radio264126_track_files,
						R.array.Radio264126_track_titles,
						R.array.Radio264126_track_descriptions,
						R.array.Radio264126_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();

				playlist = loaded.build();

				updateList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264126_track_types,
						R.array.Radio264126_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264126_PlaylistManager.isExpanding(Radio264126.this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio264126.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		applyToolbarColor(-1);
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next go to the service
	 * when it holds this playlist, and otherwise move the local index and refresh the rows.
	 * Shuffle toggles on the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
	 * to OFF.
	 */
	public void onClick(View view) {
		if (view != null) {
			int callingViewId = view.getId();
			if (callingViewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
					svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(svcIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264126");
				}
			}
			else if (callingViewId == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (callingViewId == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (callingViewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(svcIntent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					int stringId = R.string.error_no_playlist;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
			}
			else if (callingViewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					int stringId = R.string.error_no_playlist;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
			}
			else if (callingViewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (callingViewId == R.id.indicator_repeat) {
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
				}
			}
		}
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;
}
