/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping this activity's Playlist and the service's copy in step. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by the PlaylistManager
 * service, which answers with local broadcasts to PlaylistManagerReceiver; refreshList then binds
 * the list to the adapter and starts any pending auto-play. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so the broadcast and
 * connection callbacks only act between those two calls. Context menu groups route to playback,
 * cache, ringtone and share actions; ringtone saving waits on the write-settings screen and the
 * storage permission, with the request held in two pending fields until it is answered. Track
 * details are fetched by background tasks started from onPrepareDialog, and the dialog text
 * survives recreation through the saved instance state.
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
import android.text.format.DateUtils;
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
 * Activity for playing the tracks of a radio playlist.
 */
public class Radio264805 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing this activity and a fixed style name.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from the toolbar swatch, stored only when the swatch supplies a value
	 * other than -1, and painted onto the music controls layout.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved under StatusText so the title returns after
	 * recreation, and the Stopped and now-playing handlers compare it with the no-track string
	 * before they blank the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
	 * first bind completes, which is why every use below checks it first.
	 */
	private AudioService audioService;

	/**
	 * Registered in onStart and unregistered and set back to null in onStop; the null check in
	 * onStart keeps it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Tracks the cache service connection; set on connect and cleared on disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Obtained through cacheConnection. Context menu cache actions call it directly when it is
	 * present and otherwise start AudioCacheService with an intent carrying the same request.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Registered and released together with the other two receivers in onStart and onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the load, expand, save and error broadcasts that answer loadPlaylist and
	 * refreshPlaylist.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Fetched in onCreate, so it exists before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, reapplied by a
	 * posted scrollTo once the dialog is prepared, and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Dialog title text; null or empty shows the no-title string instead.
	 */
	String trackInfoTitle;

	/**
	 * Null or empty hides the album heading, divider and text in the dialog.
	 */
	String trackInfoAlbum;

	/**
	 * Null or empty hides the artist section of the dialog.
	 */
	String trackInfoArtist;

	/**
	 * Null or empty hides the year section of the dialog.
	 */
	String trackInfoYear;

	/**
	 * Multi-line stream status built by onTrackInfoReceived; empty for file tracks, which hides
	 * that section.
	 */
	String trackInfoShoutcast;

	/**
	 * The track's own description from the playlist; shown with a restored scroll position when
	 * non-empty.
	 */
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched. It is set before showDialog(3) so onPrepareDialog
	 * knows what to look up, parcelled across recreation, and cleared once details arrive or the
	 * fetch is cancelled.
	 */
	AudioItem pendingTrack;

	/**
	 * The running details task; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * URL of the last stream whose info request reported code -3 or -1. isNewHtml compares against
	 * it so that URL is not queried again. Marked volatile so a write from the task's error
	 * callback is visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Decided in onCreate from the track type and file arrays and saved across recreation; it
	 * selects loading through the manager over building from resources, and gates the saves in
	 * onStop and the reloads in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set for a fresh launch that did not come from the notification. The first of refreshList or
	 * onServiceConnected that has both a playlist and a bound service consumes it, starting track
	 * 0 if the service allows it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set true when the configuration object is retained and back to false in onPause.
	 */
	private boolean configRetained;

	protected RecyclerView playlistView;

	/**
	 * Used both to restore the saved list position in refreshList and to read the first fully
	 * visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only when the menu keeps its refresh item; null means the refresh animation must wait.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh started before the menu existed, so onCreateOptionsMenu has to start the
	 * animation; saved under StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;

	/**
	 * Whether the menu keeps the refresh item; only expandable playlists set it.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is open; onSaveInstanceState reads the dialog scroll only
	 * then, and onCreate uses it to load the saved playlist with a zero age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's playlist. It may be replaced by the service's copy of the same list on
	 * connect, or by a newly loaded or expanded one from the playlist manager.
	 */
	private Playlist playlist;

	/**
	 * Only cleared, when the cache service disconnects.
	 */
	private TrackInfoLoader cacheTask;

	/**
	 * Looked up lazily in the Stopped handler and cleared in onStop; while it exists it also hosts
	 * the repeating progress update.
	 */
	private SeekBar seekBar;

	/**
	 * Found lazily by setCurrentTimeText; when there is no seek bar it hosts the one-second
	 * progress updates.
	 */
	private TextView timeCurrentView;

	/**
	 * Cached title view. playTrack and onStop set it to null so the next updateNowPlayingUi writes
	 * the service's now-playing text again.
	 */
	private TextView trackTitleView;

	/**
	 * Looked up lazily; only one of play and pause is visible at a time.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Station passed to StationNames.getName to build the fallback share text when no track text
	 * is available.
	 */
	int stationId = -1;

	/**
	 * Saved permission request.
	 */
	private int pendingPermissionType = -1;

	/**
	 * The selected audio item index to use after requesting permission to access external storage.
	 */
	private int pendingRingtoneItem = -1;

	/**
	 * File the playlist manager loads from and saves to for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Radio264805_playlist.json";

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Singleton toast for showing short messages.
	 */
	private Toast toast = null;

	/**
	 * Colour for the title, time text and button tints; applyThemeColors replaces it from the
	 * theme or the toolbar swatch.
	 */
	private int textColor = -536870913;

	/**
	 * Accent derived from textColor by applyThemeColors when the toolbar theme exists.
	 */
	private int tintColor = -536870913;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set whenever bindService is called and cleared only after an unbind in onStop, so onStart
	 * does not bind a second time while a connection is still on its way.
	 */
	private boolean serviceBindPending = false;

	/**
	 * Ringtone/notification/alarm enabled flags.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * Gates the notification sound entry of the context menu and its handler.
	 */
	private boolean notificationEnabled = false;

	/**
	 * Gates the alarm sound entry of the context menu and its handler.
	 */
	private boolean alarmEnabled = false;

	/**
	 * Gates the share entry, group 4, of the context menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * When true the share item is pinned to the toolbar; when false it is removed from the options
	 * menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Toggles the visibility of the "blinking" time display text view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on its thread, so posts from task callbacks run the dialog updates
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * The current track index to auto-play when the UI is ready.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Connection to AudioService: on connect it syncs playlists and applies any pending auto-play;
	 * on disconnect it only clears serviceBound, leaving audioService set.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder's serviceReference yields the service; a null result is handled by the
			// null checks that follow.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist sync below, so the title and time reflect whatever the
			// service held at connect time.
			updateNowPlayingUi();

			// Blink the time display while paused
			if (audioService != null && isPlayingThisPlaylist()) {
				// A service already paused on this playlist resumes blinking, which onStop
				// stopped.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Both objects are needed to sync; if the playlist is not built yet, refreshList
			// applies the auto-play later.
			if (playlist != null && audioService != null) {
				// Check to see if we need to sync our playlist with the service's
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing is loaded, so ours is pushed
				// in with auto-play off. Otherwise ours is swapped for the service's copy only
				// when isSamePlaylist says they are the same list, leaving another screen's
				// playlist in the service untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service does not have a playlist loaded, use ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// Service already has a playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of our playlist
						playlist = servicePlaylist;

						// Adopting the service's object means its current index and state are what
						// this screen shows and edits from now on.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the same object so list rows show the
						// service's current track and state.
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A track index from the launching intent takes precedence over the default
				// auto-play of track 0. Both flags are cleared so that a later reconnect does not
				// start playback again. As in refreshList, auto-play happens only when the service
				// is stopped, or when it is paused on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on another screen's playlist, so isPaused is true
				// and samePlaylist false, giving mayAutoPlay true; paused on this very playlist
				// gives false, so the user's paused track is not restarted.
				boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrackIndex >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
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

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on each connect it selects a shared cache file and then
	 * asks the service to load this activity's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264805_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Disconnect also drops cacheTask.
			cacheTask = null;
		}
	};

	/**
	 * Timer for blinking the current time text view.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Make the "current time" text view blink after the user pauses
			if (timeCurrentView != null) {
				// Each tick flips the view: a tick with the flag set shows the text and clears the
				// flag, the next hides it and sets it, so the time alternates every tick while the
				// timer runs.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every second while the service reports playing, so the chain ends by itself
	 * once playback stops; updateNowPlayingUi restarts it and onStop removes it from both possible
	 * host views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means none is known; the bar is still given the raw value
					// but the time text reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// If playing, keep updating
					if (audioService.isPlaying()) {
						// The seek bar hosts the next run when it exists; otherwise the time view
						// below does.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns a "Listening to ..." message that can be used for toasts or sharing.
	 *
	 * @param item the current audio item (optional)
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title T with album A and genre G but no artist gives T (A, G); title T with
		// only artist R gives T (R); a remote item then gets a space and its uri appended. With no
		// title the uri alone is used, and with neither the text inside listening_to is empty.
		String result = "";
		final String openParen = " (";
		final String commaSeparator = ", ";
		final String closeParen = ")";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				// The parenthesis is added only when at least one of album, artist or genre is
				// non-empty, and the comma joins only the parts present.
				if (hasAlbum || hasArtist || hasGenre) {
					result = title;
					result += openParen;
					if (hasAlbum) {
						result += album;
						if (hasArtist) result += commaSeparator + artist;
						if (hasGenre) result += commaSeparator + genre;
					}
					else {
						if (hasArtist) {
							result += artist;
							if (hasGenre) result += commaSeparator + genre;
						}
						else if (hasGenre) {
							result += genre;
						}
					}
					result += closeParen;
				}
				else {
					result = title;
				}

				// Remote items also carry their uri so the shared text points at the stream.
				if (item.isRemote()) {
					if (result.length() > 0) result += " ";
					result += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The built text is always passed through the listening_to format, so callers get the
		// formatted resource even when result is empty.
		return getString(R.string.listening_to, result);
	}


	/**
	 * The request is stored first so the rationale dialog's OK button and
	 * onRequestPermissionsResult can read it back. The permission type doubles as the request
	 * code: 1 ringtone, 2 notification, 3 alarm, the same codes onRequestPermissionsResult
	 * switches on.
	 */
	private void saveRingtoneWithPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingRingtoneItem = itemIndex;
		// Check the permission, set the ringtone, then reset the pending request fields
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access was already confirmed
		// by the caller or by onActivityResult.
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the request previously, but didn't select "Don't ask again"
				DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored type is used as the request code, matching the
								// parameter saved above.
								ActivityCompat.requestPermissions(Radio264805.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE:
								// Cancel, any other button and backing out all drop the stored
								// request so a later result does not act on it.
								pendingPermissionType = -1;
								pendingRingtoneItem = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingRingtoneItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRingtoneItem = -1;
					}
				};
				String requestReason = getString(R.string.file_save_permission_request);
				showPermissionDialog(requestReason, okayListener, cancelListener);
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			// Permission is already available, save the ringtone
			switch (permissionType) {
				// Already granted, so no result callback will come: the save runs now and the
				// pending fields are reset below. A type outside 1 to 3 saves nothing but is still
				// reset.
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingRingtoneItem = -1;
		}
	}

	/**
	 * Starts the playlist manager with the LOAD action; it answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAgeMillis travels as the
	 * max-age extra: onCreate passes a day or 0, onRestart a day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.LOAD", null, this, Radio264805_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Clears the task fields at once, then posts the dialog work to handler, so removing dialog 3
	 * and showing dialog 2 run on the handler's thread whichever thread delivered the info.
	 */
	private void onTrackInfoReceived(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String description;
					StringBuilder sb;
					String shoutcastInfo = "";
					// StreamInfo.empty() marks a missing result, as after an error or for a URL
					// known to be bad; then only the track title is shown and the stream section
					// stays empty.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// With a current song the dialog title becomes the track title, two line
						// separators and then the song title; without one it is the track title
						// alone.
						if (info.getSongTitle().length() > 0) {
							description = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							description = item.title;
						}
						sb = new StringBuilder();
						// A status of 0 selects the offline string and any other value the online
						// one; the current and unique listeners, peak, maximum and bitrate lines
						// follow, each on its own line.
						sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
										.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
										.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
										.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
										.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = sb.toString();
					}
					else {
						description = item.title;
					}
					// Use the Shoutcast fields for stream metadata
					trackInfoTitle = description;
					trackInfoShoutcast = shoutcastInfo;
					// Album, artist and year are blanked so sections left from an earlier file
					// track are hidden for a stream.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates our playlist to use the specified shuffle mode.
	 *
	 * @param newMode the new shuffle mode
	 * @param message the message to show the user (optional)
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// The mode is written into both our playlist and the service's playlist, which can be
		// different objects, then persisted under PLAYLIST_MODE, which getShuffleMode reads before
		// anything else.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null and get no toast; the toolbar indicator passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates our playlist to use the specified repeat mode.
	 *
	 * @param newMode the new repeat mode
	 * @param message the message to show the user (optional)
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Repeat goes through the service's setter, whereas shuffle above sets the field on the
		// service's playlist directly; the mode is then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Copies the track info of a stream into the fields shown by the track info dialog.
	 */
	private void switchPlaylists(Playlist newPlaylist) {
		// Puts newPlaylist into the service. If the service already holds a list that does not
		// match ours and is not the same list as newPlaylist, it returns without changes, leaving
		// another screen's playback alone. Otherwise newPlaylist takes the service's current track
		// and player state before the swap.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service list's index is -1 or points at a different item than the
					// service is playing, the playing item is looked up in newPlaylist, first as
					// an item and then by uri; otherwise the service list's index is reused as it
					// is. A result that is -1 or out of range leaves newPlaylist's index
					// unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the state lets rows of the new list show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a message to the user asking if permission should be granted.
	 *
	 * @param message          the message to show to the user
	 * @param eventListener    the click listener for both buttons
	 * @param dismissListener  the dialog cancel listener
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener eventListener, DialogInterface.OnCancelListener dismissListener) {
		// Both buttons share one listener, which tells them apart by its which argument; backing
		// out of the dialog reaches the cancel listener instead.
		new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, eventListener)
						.setNegativeButton(android.R.string.cancel, eventListener)
						.setOnCancelListener(dismissListener)
						.create().show();
	}

	/**
	 * Sets the visibility of the play and pause buttons based on the playing state of the audio service.
	 *
	 * @param isOurBroadcast true if the pause button may be shown, as long as our playlist is loaded in the service
	 */
	private void updatePlayPauseButtons(boolean isOurBroadcast) {
		// Exactly one of play and pause is visible: pause only when the caller allows it and the
		// service holds this playlist. Callers pass the service's isPlaying or a fixed value taken
		// from a broadcast state.
		final boolean isPlaying = (isOurBroadcast && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns TRUE if the specified HTML is not the last bad HTML received.
	 */
	private boolean isNewHtml(String html) {
		// Example: lastBadHtml holds stream URL U; isNewHtml(U) is false, so onPrepareDialog skips
		// the request and shows the title only, while any other non-null URL gives true. A null
		// argument always gives false.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Requests permission to write to system settings.
	 *
	 * @param requestType what we are requesting permission for
	 * @param itemIndex the selected track index
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		// Save what the request was for so we can use it after the user grants permission
		pendingPermissionType = requestType;
		// The stored pair is read again in onActivityResult when the user returns from the system
		// settings screen.
		pendingRingtoneItem = itemIndex;
		DialogInterface.OnClickListener eventListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// Opens the system screen for this package's write-settings switch; the
						// outcome arrives in onActivityResult under request code 50.
						Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(permIntent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						// Cancel, any other button and backing out all drop the stored request.
						pendingPermissionType = -1;
						pendingRingtoneItem = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingRingtoneItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingRingtoneItem = -1;
			}
		};
		String requestReason = getString(R.string.write_settings_permission_request);
		showPermissionDialog(requestReason, eventListener, dismissListener);
	}

	/**
	 * Shows the specified message to the user in a toast.
	 *
	 * @param message the text to show to the user, or null to do nothing
	 */
	private void showToast(String message) {
		// Reuses one Toast, so a new message replaces the text of the current one; null or empty
		// text shows nothing.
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
	 * Sets the track title and time text colors.
	 *
	 * @param customColor the color to use, or -1 for the toolbar theme's color
	 */
	private void applyThemeColors(int customColor) {
		// -1 means no custom colour: the text colour then comes from the toolbar theme and stays
		// unchanged if that theme attribute resolves to 0. The tint starts as the text colour and
		// becomes the theme's accent when the theme exists.
		if (customColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else {
			textColor = customColor;
		}
		tintColor = textColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
		// colour.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the specified track as the current ringtone/notification/alarm.
	 *
	 * @param itemIndex the track index
	 * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and for ringtones only a phone radio; each failure shows a long toast and stops. The
		// work itself goes to SetRingtoneService with the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			CharSequence errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem;
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}
			else {
				audioItem = null;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				// hasTelephony is also true when no telephony manager is available, so only a
				// device reporting PHONE_TYPE_NONE is refused a ringtone.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Sets the text for the current track time display.
	 */
	private void setCurrentTimeText(String text) {
		// The view is looked up on first use and after nothing else, so the cached reference
		// survives onStop.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Starts playback of the specified track.
	 */
	private void playTrack(int itemIndex) {
		// Marks the index current in our playlist, hands the playlist to the service and starts it
		// with the play action and TRACK_INDEX. Nothing is sent when the adapter has no item at
		// that index or the service object is null.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem playItem;
		if (adapter != null) {
			playItem = adapter.getItem(itemIndex);
		}
		else {
			playItem = null;
		}

		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
			startService(serviceIntent);

			// Clearing the cached title view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;

			// serviceBound can be false while audioService is still set, as after
			// onServiceDisconnected, so the same intent is bound again and onServiceConnected
			// refreshes the display; with a live binding the display is refreshed here.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Sets the text for the track name display.
	 */
	private void setTrackTitle(String text) {
		// Recorded even when the view is missing so the text can be saved and compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns the human-readable name of the specified ringtone type.
	 *
	 * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name for error toasts.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Any other value throws, so callers must pass one of the three RingtoneManager
				// types.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String getEventPrefix() {
		// Lower-cases the fixed word and appends _event, giving radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the playlist from its resources and save it.
	 */
	private void refreshPlaylist() {
		// Builds a playlist from the expander with this activity's path, shuffle mode and id,
		// publishes it through the manager's static setter, then sends EXPAND with the four
		// resource arrays and asks for a save afterwards. The reply, PLAYLIST_EXPANDED or ERROR,
		// stops the animation started here.
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264805_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264805/radio_playlist_1041433_437239_264805";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the class name, as for the resource-built list in onCreate, so both routes
		// give the same id.
		expander.id = getClass().getName();
		Radio264805_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264805_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264805_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264805_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264805_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Shows the playlist in the list view and starts any pending auto-play.
	 */
	private void refreshList() {
		// Without the list view nothing is shown and the auto-play flags stay set for
		// onServiceConnected.
		if (playlistView == null) {
			return;
		}

		// The first call creates the adapter; later calls give the existing adapter the new
		// playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264805));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The saved first visible row from savePlaybackState, default 0, is restored on every
			// refresh.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both the playlist and the bound service; if the service is not connected
		// yet the flags survive and onServiceConnected applies the same rule.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as onServiceConnected: start only when the service is stopped, or
				// paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// With no explicit track and nothing pending there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// The pending flag is consumed on both paths so a later refresh, such as after a
			// reload broadcast, does not start playback again.
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file reachable from any component that uses the same name; shuffle and
	 * repeat modes go here, while list position and current track go to this activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order: the saved PLAYLIST_MODE, then our playlist's mode, then the service's, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
	 * Saves the list position and the playlist's current track and player state.
	 */
	private void savePlaybackState() {
		// Nothing is saved without a layout manager. A position of -1, meaning no fully visible
		// row, becomes 0. Example: rows 3 to 9 fully visible stores listIndex 3, which refreshList
		// scrolls back to.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state and current index of our playlist are stored alongside
						// the position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared test for the receivers, buttons and display: true only when the service object exists
	 * and holds the same playlist as ours by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23 on; earlier versions are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager counts as having telephony; only PHONE_TYPE_NONE gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the refresh progress, or remembers to do so once the refresh menu item exists.
	 */
	private void startRefreshAnimation() {
		// With the menu item available the action view is expanded now and nothing is left
		// pending; without it refreshSpinning records the request so onCreateOptionsMenu can call
		// this again once the item exists.
		boolean spinning;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			spinning = false;
		}
		else {
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	/**
	 * Also clears the pending request, so a menu built later does not start spinning.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Updates the track title, time display and play/pause buttons from the audio service.
	 */
	private void updateNowPlayingUi() {
		// Does nothing unless the service holds our playlist, so another screen's playback never
		// shows here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					// The title is written only when the cached view was cleared, as by playTrack
					// or onStop.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps repeated calls from running parallel update
					// chains.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Places the current playlist in the manager's static slot before sending SAVE, then lets the
	 * manager write it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.action.SAVE", null, this, Radio264805_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio264805_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops blinking the time display and leaves it visible.
	 */
	private void stopBlinking() {
		// Needs both the timer and the view; the view is left visible so a stop during the hidden
		// half does not leave the time blank.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indices, such as a row that has no adapter position, are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);

		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264805");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry carries the track index as its item id and the action as its group id;
		// onContextItemSelected reads both back. Without a playlist or with an invalid index no
		// menu items are added.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(itemIndex)) {
			return;
		}

		AudioItem selectedItem = playlist.getItem(itemIndex);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			// Group 6: track info
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Groups 1-4: ringtone, notification sound, alarm sound, share
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264805_activity_title);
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
		// Delegates to the shared checker with this activity and a fixed style name.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: the write settings permission request
		if (requestCode == 50) {
			// Back from the system write-settings screen: if access was granted and a request is
			// stored, the same save is retried and moves on to the storage permission check;
			// otherwise the stored request is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRingtoneItem != -1) {
					saveRingtoneWithPermission(pendingPermissionType, pendingRingtoneItem);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingRingtoneItem = -1;
			}
		}
		// The base class sees every result, including request 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Our playlist is handed to the service before play, so the button always plays
				// this screen's list even if the service was on another.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays our playlist's current index, or 0 without a playlist; unlike playTrack it
				// does not look the item up in the adapter and does not bind the service.
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentTrack);
				serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

				startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264805");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays our list, the service moves; otherwise only our playlist's
			// index moves and the list is redrawn, so nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service advances when it holds our list, otherwise only
			// our playlist's index moves as a manual advance.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes starting from getShuffleMode's answer, and
			// toasts the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle to the next repeat mode: off, repeat single track, repeat entire list
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 is passed to the base class unhandled.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;
		String url;
		Intent intent;
		Intent loadIntent;
		Intent playIntent;
		int notifyType;
		PendingIntent savedIntent;
		RecyclerView.Adapter adapter;

		int groupId = item.getGroupId();
		// Groups 1 to 4 and 6 come from onCreateItemContextMenu; the other groups are handled here
		// too, and any unknown group goes to the base class.
		switch (groupId) {
			case 6:
				// Track info
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Storing the track before showDialog(3) lets onPrepareDialog for the
						// progress dialog find it and start the fetch.
						pendingTrack = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(index);

				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264805");
				return true;

			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18:
				// Replay from the start
				if (audioService != null && playlist != null) {
					// notifyType only records whether a resume point was reset. On the playing
					// track the service is stopped first; in both branches the cache's saved
					// progress for that uri becomes 0, so the track restarts from the beginning,
					// and the list is redrawn.
					notifyType = 0;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							url = playlist.getUri(index);
							audioCacheService.updateProgress(url, 0);
						}
						notifyType = 1;
					}
					else if (audioCacheService != null) {
						// Save the new resume point for the item in the cache service
						url = playlist.getUri(index);
						audioCacheService.updateProgress(url, 0);
						notifyType = 1;
					}
					if (notifyType != 0) {
						adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 12:
				// Queue a download
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					// Only downloadable, non-live items are queued; the bound cache service is
					// called directly, otherwise AudioCacheService is started with a DOWNLOAD
					// intent and auto-play off.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case 13:
				// Cancel a download
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; without it the switch breaks and
					// the selection is still reported as handled.
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;

			case 11:
				// Download, then play
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Builds a play intent for this track, carrying the playlist id, manager
						// prefix, optional title and a PendingIntent that reloads the saved
						// playlist, and gives it to the cache as the auto-play intent of the
						// download. Each PendingIntent takes its own code from RequestCodes.next,
						// so the system does not treat two of them as one PendingIntent with the
						// earlier extras.
						int playRequestCode = RequestCodes.next();

						Playlist nextPlaylist = playlist;
						String title = selectedItem.title;

						playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

						if (nextPlaylist != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", nextPlaylist.id);
						}
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264805_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}

						loadIntent = Radio264805_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						savedIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (savedIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, savedIntent);
							}
							else {
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", savedIntent);
								startService(intent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264805");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 19:
				// Delete a downloaded file
				if (playlist != null) {
					// The bound cache service deletes directly; otherwise a DELETE intent with the
					// item's uri is sent to AudioCacheService.
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			// Without write-settings access the system screen is opened first; with it,
			// saveRingtoneWithPermission moves on to the storage permission and then the save.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(1, index);
						return true;
					}
					else {
						// The permission request will be handled in onActivityResult()
						requestWriteSettingsPermission(1, index);
						return true;
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(2, index);
						return true;
					}
					else {
						// The permission request will be handled in onActivityResult()
						requestWriteSettingsPermission(2, index);
						return true;
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(3, index);
						return true;
					}
					else {
						// The permission request will be handled in onActivityResult()
						requestWriteSettingsPermission(3, index);
						return true;
					}
				}
				break;

			// Shares the selected item's text as plain text through the system chooser; missing
			// playlist or item gives an error toast instead.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					String shareText;

					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0) {
								String title = StationNames.getName(this, stationId);
								shareText = getString(R.string.listening_to, title);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached after a break: the selection counts as handled even when no action ran.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view, so the lookups below find the audio layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264805_activity_title);

		// Inflate the play/pause/stop button stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Before we can inflate a ViewStub we have to set the layout resource we wish to use
			stub.setLayoutResource(R.layout.radio_controls);

			// NO_ID leaves the inflated root with the id from its own layout instead of assigning
			// a new one.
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's own size, so the RecyclerView can skip relayout of itself
		// on item changes.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True when the track info dialog is showing or its info is still being fetched
		boolean alreadyInitialized = false;
		if (savedInstanceState != null) {
			// Restores the dialog text and refresh flags; a saved pendingTrack means a details
			// fetch was cut short by recreation, and alreadyInitialized then stays true so the
			// saved list is loaded without an age limit.
			alreadyInitialized = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				alreadyInitialized = true;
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean isFromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack; after recreation the index stays -1 so
			// rotating does not restart the track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Default auto-play of track 0 applies only to a fresh launch that did not come from the
		// notification.
		if (savedInstanceState == null && !isFromNotification) {
			autoPlayPending = true;
		}

		// When the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built from resources at once. When the manager is already loading or expanding,
		// its broadcast delivers the list later.
		if (!Radio264805_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264805_track_types, R.array.Radio264805_track_files);

			if (playlistExpandable) {
				// Show the refresh action and load the saved playlist
				needRefresh = true;
				// Example: a clean launch passes one day as the age limit, while a restore with
				// the info dialog open or a fetch pending passes 0.
				long maxAge = (!showingTrackInfo && !alreadyInitialized) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				// Load playlist defined in the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio264805/radio_playlist_1041433_437239_264805";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264805_track_files, R.array.Radio264805_track_titles, R.array.Radio264805_track_descriptions, R.array.Radio264805_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

				resourceExpander.id = getClass().getName();

				// A resource-built playlist needs no manager, so the list is shown immediately.
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		// Else, playlist already loaded - get it when our service connection is made (in the onServiceConnected method)
		else {
			if (savedInstanceState == null) {
				// After recreation these flags came from the saved state; only a fresh launch
				// computes them here.
				needRefresh = (playlistExpandable = Playlist.isExpandable(this, R.array.Radio264805_track_types, R.array.Radio264805_track_files));
			}
			if (Radio264805_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad banner
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time is recorded for later comparison.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colours are applied now; onToolbarSwatchReady may override them once the swatch is
		// known.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
		// are fetched; both are managed dialogs, so onPrepareDialog refills them each time they
		// are shown.
		switch (id) {

			case 2:

				// Create the track info layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Closing by OK or by backing out clears the flag, so
										// onSaveInstanceState stops saving the scroll and onCreate
										// stops treating the dialog as open.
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

			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and drops the pending track; removeDialog
						// discards the dialog so the next showDialog(3) builds and prepares it
						// afresh.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed entirely when sharing
		// in the toolbar is off.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a refresh requested before the menu
		// existed starts its animation now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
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

		// The content ad is loaded again once the base class reports its delayed load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled and the service reference dropped so neither outlives the
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				// The list position is saved first so refreshList can scroll back when the
				// expanded list arrives.
				savePlaybackState();
				refreshPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264805");
				consumed = true;
				break;

			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text unless it equals the no-track string,
				// then appends the uri of a remote current item; without a service track, our
				// playlist's current item is used, and with no text at all the station name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(playlistItem);
				}
				if (shareText.length() == 0) {
					String title = StationNames.getName(this, stationId);
					shareText = getString(R.string.listening_to, title);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;

			// The shuffle items leave consumed false, so after the mode is set the item is still
			// passed to the base class.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one they fall through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playerStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerStopIntent);
				}
				consumed = true;
				break;
			default:
				break;
		}

		// Unhandled items go to the base class, whose answer is returned.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is shown only when its text is non-empty; an empty one hides its heading,
		// divider and text together.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch that fits the track: live streams query stream info unless
			// the URL is the last bad one, assets read details from the packaged file, and other
			// tracks go to RemoteInfoTask with the uri. Each path ends by dismissing dialog 3 and
			// showing dialog 2.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrack = track;

						StreamInfoTask.TrackListener streamCallback = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								onTrackInfoReceived(track, info);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -3 and -1 mean the server has no info for this URL, so it
								// becomes the last bad one. onStreamInfo follows with empty info.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};

						StreamInfoTask infoTask = new StreamInfoTask(streamCallback);

						metadataTask = infoTask;

						infoTask.execute(new String[]{track.uri});
						return;
					}
					// A stream whose URL failed before is shown with its title only, without
					// another request.
					onTrackInfoReceived(track, StreamInfo.empty());
					return;
				}

				pendingTrack = track;

				TrackInfoListener detailsCallback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						metadataTask = null;
						pendingTrack = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = track.title;
									trackInfoShoutcast = "";
									// A null result leaves album, artist and year empty, which
									// hides those sections.
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// The asset path gets the playlist's folder as a prefix when there is one, for
				// example folder F and uri a.mp3 give F/a.mp3; an asset that cannot be opened
				// posts empty info so the dialog still opens with the title.
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(detailsCallback);
					metadataTask = assetTask;

					try {
						String assetFile = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetFile = folder + "/" + assetFile;
						}

						AssetFileDescriptor afd = getAssets().openFd(assetFile);
						assetTask.execute(new AssetFileDescriptor[]{afd});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;

						pendingTrack = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									onTrackInfoReceived(track, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(detailsCallback);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
				return;
			}

			// With no pending track, as when a restored dialog had nothing to fetch, the progress
			// dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1-3: ringtone, notification sound, alarm sound
		switch (requestCode) {
			case 1:
				// If the permission was granted, save the ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Saves using the index stored when the request was made; a denial or an empty
					// result array saves nothing.
					setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If the permission was granted, save the notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If the permission was granted, save the alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending request fields
		pendingPermissionType = -1;
		pendingRingtoneItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react on restart: a list the manager reports as expanded is
		// expanded again and then saved, a saved one is reloaded with a one-day limit, and any
		// other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio264805_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the configuration object is being retained; onPause resets the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is stored only while a fetch runs, so onCreate can tell an interrupted
		// fetch from none.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the open dialog only; when it is closed no offset is written and
		// onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start, in case it changed while the activity was
		// stopped.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to our audio service so we can communicate with it
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);

		}

		// Receive local broadcasts from the audio service
		if (audioServiceReceiver == null) {
			// State, position, now-playing text, track change and error broadcasts from the audio
			// service.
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

		// Receive local broadcasts from the SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Receive local broadcasts from our playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the title and time when the service is still bound from before; otherwise
		// onServiceConnected does it.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist if it hasn't been saved yet
		if (playlistExpandable && !Radio264805_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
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
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clearing the cached views forces fresh lookups after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int recommendedBackgroundColor, int recommendedBodyTextColor) {
		// -1 means the swatch gave no background; the text colour is applied either way, and
		// applyThemeColors treats -1 there as use the theme.
		if (recommendedBackgroundColor != -1) {
			toolbarColor = recommendedBackgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(recommendedBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate's lookups expect.
		setContentView(R.layout.audio_main);
	}

	/**
	 * A receiver for local broadcasts from the {@link SetRingtoneService}.
	 */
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
	 * A receiver for local broadcasts from our playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// wasPlaying is computed against the old playlist before it is replaced; it is true
			// when the service had no list or held the same list as ours.
			boolean wasPlaying = false;

			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded from storage
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// A loaded playlist keeps the current playlist's repeat mode (OFF without one) and
				// gets the shuffle mode from getShuffleMode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through its static slot rather than in the
				// intent; a null slot leaves everything as it was.
				Playlist newPlaylist = Radio264805_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// switchPlaylists runs before refreshList so the service already holds the new
					// list when refreshList decides on auto-play.
					switchPlaylists(playlist);

					refreshList();

					// The loaded list is written back at once; the expanded branch below does not,
					// its EXPAND request having asked the manager to save.
					savePlaylist();

					// When the service was on our list, or on none, it is given the new list even
					// where switchPlaylists returned early.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A service paused on this list resumes the blinking time display.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved playlist, so expand it again
				refreshPlaylist();
			}
			else if ("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as loaded, except we need to stop the "refresh" progress in the action bar
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Repeat mode is carried over from the old list and shuffle comes from
				// getShuffleMode, as in the loaded branch.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio264805_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					switchPlaylists(playlist);

					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops whether or not a list came back.
				stopRefreshAnimation();
			}
			else if ("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.dalroren.radio.al.alam.Radio264805.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error loading, saving or expanding playlist
				String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				// An unknown status name makes valueOf throw; only an expanding error stops the
				// animation.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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
	}

	/**
	 * Receives cache service status messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A receiver for local broadcasts from the {@link AudioService} when playback has started or stopped, track has changed, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Act only if the current track is from our playlist
			if (!isPlayingThisPlaylist()) return;

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// A preparing track already counts as playing for the buttons, and the
						// time restarts at 0:00.
						updatePlayPauseButtons(true);

						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// The seek bar is looked up here if needed; stopping resets it and the time,
					// and the title is cleared unless it already reads no-track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					}
					// Pausing shows play and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Always refresh the list, since the state of our tracks may have changed
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the time elapsed and seekbar
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);

					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
				else {
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text shows no-track; while stopped, non-empty text is replaced by empty
				// unless the title currently reads no-track.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}

				setTrackTitle(message);
			}
			else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio264805 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks every track and reconciles its cache record with the file on disk and, when
			// the service is bound, with the service's state; it returns whether anything changed
			// so onPostExecute redraws the list once.
			boolean playlistChanged = false;
			String url;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// canUseNetwork also gates the file checks below: when it is false every cached
				// item is marked uncached and every DOWNLOADED item set back to NONE.
				final boolean canUseNetwork = NetworkState.isWifi();
				final boolean canUseMobile = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared against
					// instead of the service's item.
					AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					playlistChanged = false;
					int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled, returning whatever changes
					// were found so far.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentTrack);

							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A cached item whose file is gone loses the cached mark; a
								// DOWNLOADED item becomes cached if its file exists and NONE
								// otherwise.
								if (cacheItem.cached) {
									boolean available = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!available) {
										activity.audioCacheService.markCached(url, false);
										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = canUseNetwork && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (downloaded) {
										activity.audioCacheService.markCached(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are handed to the download queue again when
								// downloads are allowed, but only if downloadable and not live.
								if (canUseMobile && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
									// Only the current track of our playlist may show up as playing
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The service's state overrides the cache record for the current
							// track: playing becomes PLAYING or STREAMING, paused becomes PAUSED.
							if (playingThisPlaylist && isCurrentItem) {
								// Use the audio service's state for the current track
								if (activity.audioService.isPlaying()) {
									if (!activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									playlistChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the file checks run; playing states are left as
					// recorded.
					playlistChanged = false;
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.uri;

							// Without the audio service, only check that cached files still exist
							if (activity.audioCacheService.isAvailable(url)) {
								CacheItem item = activity.audioCacheService.getItem(url);

								if (item.cached) {
									boolean available = canUseNetwork && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									if (!available) {
										activity.audioCacheService.markCached(url, false);
										playlistChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = canUseNetwork && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									if (downloaded) {
										activity.audioCacheService.markCached(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			Boolean playlistChanged = (Boolean) changed;
			// A cancelled task or an unchanged list leaves the list as it is.
			if (!isCancelled() && playlistChanged && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
