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

import com.dalroren.radio.al.alam.CacheItem.CacheState;

/**
 * Acts as the click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener handed to its AudioListAdapter in refreshPlaylistView.
 */
public class Radio265022 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set only by onToolbarSwatchReady when a colour was found, and then used as the control bar's
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved as "StatusText" and compared with the no_track
	 * string when playback stops or the now-playing text changes.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods test it for
	 * null because it is absent until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; when it is null the download and delete context actions send intents
	 * to AudioCacheService instead of calling it.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; read from the live view in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo fields are filled by applyTrackInfo, read by onPrepareDialog for dialog 2, and
	 * carried across recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when results are
	 * posted or the progress dialog is cancelled. When it is found in the saved bundle, onCreate
	 * treats the track info as being restored.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written and read from more than one thread, hence volatile; restored from the "LastBad7Html"
	 * key and compared by isNewBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses between loading through the playlist manager (true) and building the playlist
	 * straight from resources (false).
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification; the first path that has
	 * both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps or removes the refresh item when the options menu is built.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingCacheItem;
	/**
	 * The view fields are looked up lazily; onStop drops trackTitleView and seekBar so they are
	 * found again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to StationNames.getName to build the fallback share text when no track text is
	 * available.
	 */
	int stationLabelId = -1;
	
	// Request code and item index kept while a permission request is pending.
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Both colours start with this fixed value and are replaced by applyToolbarColor, which
	 * onCreate calls with -1.
	 */
	private int toolbarIconColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBound and serviceBinding together keep onStart and playTrack from issuing a second
	 * bind while one is pending or live.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The four feature flags decide which context-menu entries are added and which selected
	 * actions are carried out; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean progressBlinkState = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on that
	 * thread's looper whoever posts them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; cleared
	 * after one auto-play attempt.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Adopts the service's playlist when it is the same list as ours (so its current index and
		// state win), pushes ours when the service has none, and leaves a different non-empty
		// service list untouched. It then runs the pending auto-play: an explicit autoPlayTrack
		// wins over autoPlayPending, and both flags are cleared whether or not anything played.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder exposes the service through a reference whose get() may return null,
			// which is why the steps below test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this list resumes the blinking that onStop switched off.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Computed after the possible setPlaylist above, so a service that had no playlist
				// now counts as the same list.
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// Plays only when the service is stopped, or paused on another list; a service
					// paused on this list keeps its place.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here keeps autoPlayPending from also starting track 0.
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The file is selected before the load is requested, so the load reads from the selected
		// file.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestLoad("Radio265022_cache.dat");
		}
		
		// The pending cache item is dropped along with the connection.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingCacheItem = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible. Invisible keeps its
	 * layout space, so the controls do not shift while paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Example: with progressBlinkState false the view becomes invisible and the flag turns
		// true, so the next tick shows it again.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (progressBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressBlinkState = !progressBlinkState;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports playing, so it stops
		// after a pause or stop. A position of -1 is shown as "0:00". It is posted on the seek bar
		// when one exists and otherwise on the time view, which is why onStop removes it from
		// both.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio265022.this.progressUpdater, 1000L);
					}
					return;
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio265022.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty, appends the URI for remote items, and uses the URI alone when there is no
	 * title. Example: title "Song", artist "A", no album, year "1999", local item gives "Song (A,
	 * 1999)". The text is then placed in the listening_to string, so the result is that string
	 * even for a null item.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				int hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = 1;
				}
				else {
					hasArtist = 0;
				}
				int hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = 1;
				}
				else {
					hasAlbum = 0;
				}
				int hasYear;
				if (year != null && year.length() > 0) {
					hasYear = 1;
				}
				else {
					hasYear = 0;
				}
				String titleText = title;
				if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
					String withDetails = titleText + " (";
					if (hasArtist != 0) {
						String withArtist = withDetails + artist;
						if (hasAlbum != 0) {
							withArtist = withArtist + ", " + album;
						}
						if (hasYear != 0) {
							withDetails = withArtist + ", " + year;
						}
						else {
							withDetails = withArtist;
						}
					}
					else if (hasAlbum != 0) {
						String withAlbum = withDetails + album;
						if (hasYear != 0) {
							withDetails = withAlbum + ", " + year;
						}
						else {
							withDetails = withAlbum;
						}
					}
					else if (hasYear != 0) {
						withDetails = withDetails + year;
					}
					titleText = withDetails + ")";
				}
				String prefix;
				if (item.isRemote()) {
					prefix = titleText;
					if (titleText.length() > 0) {
						prefix = titleText + " ";
					}
					description = prefix + item.uri;
				}
				else {
					description = titleText;
				}
			}
			else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { description });
	}
	
	// Sets a sound as a ringtone, notification sound, or alarm once storage access is granted.
	private void setSoundWithStoragePermission(final int requestCode, final int itemIndex) {
		// Stored first so that the rationale dialog, onRequestPermissionsResult and
		// onActivityResult can continue with the same request.
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the user is asked first. Only the positive button
			// goes on to the system request. The negative button, other buttons and cancel all
			// clear the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio265022.this.pendingRequestCode = -1;
								Radio265022.this.pendingRequestType = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored code is used as the permission request code, so
								// onRequestPermissionsResult maps it back through the same 1, 2, 3
								// cases.
								ActivityCompat.requestPermissions(Radio265022.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio265022.this.pendingRequestCode);
								return;
							}
							default: {
								Radio265022.this.pendingRequestCode = -1;
								Radio265022.this.pendingRequestType = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio265022.this.pendingRequestCode = -1;
						Radio265022.this.pendingRequestType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName and
		// SetRingtoneService receive.
		switch (requestCode) {
			case 1: {
				this.setItemAsSound(itemIndex, 1);
				break;
			}
			case 2: {
				this.setItemAsSound(itemIndex, 2);
				break;
			}
			case 3: {
				this.setItemAsSound(itemIndex, 4);
				break;
			}
			default:
				break;
		}
		// Cleared after any outcome here, so a stale request cannot be replayed later.
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * The manager treats a stored playlist older than maxAgeMilliseconds as too old; onCreate and
	 * onRestart pass 86400000 ms (24 hours), and onCreate passes 0 when track info is showing or
	 * being restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.action.LOAD", null, this, Radio265022_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265022_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The task and pending item are cleared at once, so a later cancel of the progress dialog
		// does not cancel a finished task.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			// The dialog work is posted to the handler, so it runs on that thread even when the
			// caller is a background task's callback.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog 3 is removed before the info dialog 2 is shown, and the
					// fields are filled before showDialog so onPrepareDialog reads the new values.
					Radio265022.this.removeDialog(3);
					Radio265022.this.applyTrackInfo(item, streamInfo);
					Radio265022.this.trackInfoScrollY = 0;
					Radio265022.this.showingTrackInfo = true;
					Radio265022.this.showDialog(2);
					Radio265022.this.isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Static entry used by the track-info listener and callback objects, which are built with this
	 * activity in onPrepareDialog.
	 */
	static void postTrackInfo(Radio265022 activity, AudioItem item, StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
	
	/**
	 * Stream metadata is used only when it is present and is not the shared empty instance.
	 * Example: item title "Station" and song "Live set" give "Station", two line breaks, "Live
	 * set". Artist, album and year are always reset to empty, so those dialog sections stay
	 * hidden.
	 */
	private void applyTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(separator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The mode goes to the local playlist, the service's playlist and the "PLAYLIST_MODE"
	 * preference, the first place getShuffleMode reads. commit writes synchronously. The options
	 * menu passes a null message, so only the indicator toggle shows a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service gets repeat through its own setter rather than through its
	 * playlist; the mode is also stored as "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One click listener serves both OK and Cancel and tells them apart by the button id. The
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// The same listener is used for both buttons; callers tell OK from Cancel by the button
		// id.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible (GONE hides it without keeping space).
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when the service plays this activity's playlist; playback of another
		// list leaves the play button visible.
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False when the cache service is not connected or the name is empty; otherwise the cache
	 * service turns the name into a path and the file system is checked.
	 */
	private boolean cachedFileExists(final String path) {
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * False for a null URL or one equal to lastBadHtml; onPrepareDialog fetches stream info only
	 * when this is true and otherwise shows empty info.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}
	
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * On OK the system write-settings screen for this package is opened with request code 50, and
	 * onActivityResult continues from there; Cancel, other buttons and back all clear the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Radio265022.this.pendingRequestCode = -1;
						Radio265022.this.pendingRequestType = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						Radio265022.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Radio265022.this.pendingRequestCode = -1;
						Radio265022.this.pendingRequestType = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio265022.this.pendingRequestCode = -1;
				Radio265022.this.pendingRequestType = -1;
			}
		});
	}
	
	/**
	 * An iconColor of -1 means the toolbar theme's text colour is used; when the theme attribute
	 * is missing the previous toolbarIconColor stays. The accent colour falls back to the icon
	 * colour. SRC_IN tints the button images with the colour and keeps their shape.
	 */
	private void applyToolbarColor(int iconColor) {
		if (iconColor == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.toolbarIconColor = iconColor;
			}
		}
		else {
			this.toolbarIconColor = iconColor;
		}
		this.toolbarAccentColor = this.toolbarIconColor;
		final int accentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentThemeResId != 0) {
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeResId), this.toolbarIconColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarIconColor);
		}
		final TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarIconColor);
		}
		final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Sets the selected item as a ringtone (1), notification sound (2) or alarm sound (4).
	private void setItemAsSound(final int position, final int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and telephony present for a ringtone. Only when all pass is
		// SetRingtoneService started with the item, the playlist folder and the type; its result
		// comes back as a broadcast to SetRingtoneReceiver.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
					}
					else if (!this.isTelephonyAvailable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up on first use, since the controls come from a ViewStub inflated in
	 * onCreate.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * The local index is set first, so the service receives the playlist already pointing at the
	 * chosen track. Nothing is sent when the adapter has no item there or the service is not bound
	 * yet. The play intent is also used to bind when no binding exists, and onServiceConnected
	 * then refreshes the bar.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached view makes updatePlaybackUi look it up again and set the new
			// now-playing title, which it does only when the field is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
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
		}
		else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}
	
	// The saved shuffle mode, else the playlist's, the service's or sequential.
	private Playlist.ShuffleMode getShuffleMode() {
		// Enum.valueOf throws when the stored name matches no constant. With nothing stored, the
		// local playlist's mode wins over the service's, and SEQUENTIAL is used only when both are
		// absent.
		final SharedPreferences preferences = this.getPreferences();
		final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. The updater is removed before it
	 * is posted, so repeated calls leave one pending run rather than several.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int currentPosition = this.audioService.getPosition();
				this.setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				this.setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}
	
	/**
	 * Puts newPlaylist into the service while keeping its current track. When the service list
	 * does not match this.playlist and is not the same list as newPlaylist, nothing is pushed.
	 * Otherwise the index is taken from the service list if it still points at the service's
	 * current item, else found in newPlaylist by item and then by URI. Example: the current track
	 * was at 3 and is at 5 in the new list, so indexOf gives 5. The player state is copied across.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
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
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}
	
	/**
	 * The view is forced visible so a stop between ticks does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Used when playback stops, so both the bar and the text go back to zero.
	 */
	private void resetSeekProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
	
	private void startBlinking() {
		if (this.progressBlinker != null) {
			this.progressBlinker.start();
		}
	}
	
	/**
	 * Negative positions are ignored. The analytics calls before logEvent discard their results.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio265022");
	}
	
	/**
	 * The group id names the action and the item id carries the list position;
	 * onContextItemSelected reads both. The track-info entry (group 6) is added only for a real
	 * item.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.isTelephonyAvailable()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio265022_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared parentChecker.
		return Radio265022.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
	 * now allowed the stored request moves on to the storage step; if not, it is dropped. super
	 * always runs.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.setSoundWithStoragePermission(this.pendingRequestCode, this.pendingRequestType);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play starts the current index, or 0 without a playlist, on the service. Previous and next go
	 * through the service when it plays this list; otherwise they only move the local index and
	 * redraw the list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio265022");
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				// isPlayingThisPlaylist has already confirmed audioService is not null.
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap gives ONE_TRACK.
			final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
					? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}
	
	/**
	 * Groups 1 to 3 go straight to the storage step when settings can be written, and through
	 * requestWriteSettingsPermission otherwise. Group 4 shares the track, 6 opens the track-info
	 * flow, and 11 to 19 drive the cache and playback. An item id of -1 and unknown groups go to
	 * super. A disabled feature still ends in return true, so the event is consumed.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean updated = false;
				groups:
				switch (groupId) {
					case 1: {
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithStoragePermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					}
					case 2: {
						if (this.notificationSoundEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithStoragePermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					}
					case 3: {
						if (this.alarmSoundEnabled) {
							if (this.canWriteSettings()) {
								this.setSoundWithStoragePermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					}
					case 4: {
						if (this.shareEnabled) {
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									final String trackDescription = this.getTrackDescription(item);
									final String text = trackDescription.length() == 0
											? this.getString(R.string.listening_to, StationNames.getName(this, this.stationLabelId)) : trackDescription;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", text);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							case 11: {
								if (this.playlist != null) {
									final AudioItem item = this.playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										// Two separate codes from RequestCodes.next keep the play
										// and load PendingIntents from replacing each other, since
										// PendingIntents that differ only in extras are otherwise
										// matched as the same.
										final int requestCode = RequestCodes.next();
										final Playlist currentPlaylist = this.playlist;
										final String title = item.title;
										final Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265022_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
										}
										final Intent loadIntent = Radio265022_PlaylistManager.createLoadIntent(this, "Radio265022_playlist.json");
										// Lets the started playback reload this playlist file
										// through the manager.
										playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											if (this.cacheService != null) {
												// With the cache service bound, the download is
												// asked to run the play intent when it finishes;
												// otherwise the same request goes out as an intent
												// that starts AudioCacheService.
												this.cacheService.download(item.uri, false, true, service);
												break;
											}
											final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
											this.startService(downloadIntent);
											break;
										}
										// getService returned null, so the download is not
										// started.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							}
							case 12: {
								if (this.playlist != null) {
									final AudioItem item = this.playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										if (this.cacheService != null) {
											this.cacheService.queueDownload(item.uri);
											return true;
										}
										final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break groups;
							}
							case 13: {
								if (this.playlist != null && this.cacheService != null) {
									final AudioItem item = this.playlist.getItem(itemId);
									if (item != null) {
										this.cacheService.cancelDownload(item.uri);
										return true;
									}
								}
								break groups;
							}
							// Both play the tapped position, then fall through to the analytics
							// event below.
							case 14:
							case 15: {
								this.playTrack(itemId);
								break;
							}
							case 16: {
								// Pause and stop (17) act only on the track the service is on in
								// this same list.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							}
							case 17: {
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							}
							// Resets the stored progress of the tapped track to 0, stopping
							// playback first when that track is the current one. The list is
							// redrawn only when something changed.
							case 18: {
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.playerType = 3;
										this.audioService.setAutoPlay(false);
										this.audioService.stopPlayback();
										if (this.cacheService != null) {
											this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
										}
										updated = true;
									}
									else if (this.cacheService != null) {
										this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
										updated = true;
									}
									if (updated) {
										final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							}
							case 19: {
								if (this.playlist != null) {
									final AudioItem item = this.playlist.getItem(itemId);
									if (item != null) {
										if (this.cacheService != null) {
											this.cacheService.deleteItem(item.uri);
											return true;
										}
										final Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break groups;
							}
							default:
								return super.onContextItemSelected(menuItem);
						}
						// Reached only from the play cases (11 with a download started, 14 and
						// 15); the other cases return or break out of groups first.
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio265022");
						return true;
					}
				}
			}
			else if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					// The check result is discarded; the dialog flow decides again in
					// onPrepareDialog.
					item.type.isLiveStream();
					this.pendingTrackItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * The controls stub is inflated before the buttons are looked up, since they live in that
	 * layout. Saved state is restored before the playlist decision, because it changes the max age
	 * passed to loadPlaylist. When the manager is already loading, no second load is started and
	 * only the refresh animation is resumed.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio265022_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated view keep the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			// A fetch that was in progress is restarted after recreation through dialog 3, so its
			// presence counts as restoring track info.
			this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Example: a first launch from the launcher gives true; a recreation or a notification
		// launch gives false.
		this.autoPlayPending = (bundle == null && !fromNotification);
		if (!Radio265022_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265022_track_types, R.array.Radio265022_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed while track info is showing or being
				// restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio265022/radio_playlist_1041433_437239_265022";
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio265022_track_files, R.array.Radio265022_track_titles, R.array.Radio265022_track_descriptions, R.array.Radio265022_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, which isSamePlaylist comparisons can rely on
				// to recognise this list in the service.
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		}
		else {
			if (bundle == null) {
				// Both flags get the same value from this one check.
				this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio265022_track_types, R.array.Radio265022_track_files));
			}
			if (Radio265022_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// "window" is the WindowManager service name.
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		this.applyToolbarColor(-1);
	}
	
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can find its children. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
	 * running task and removes the dialog, so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Radio265022.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio265022.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Radio265022.this.trackInfoTask != null) {
							Radio265022.this.trackInfoTask.cancel(true);
							Radio265022.this.trackInfoTask = null;
							Radio265022.this.pendingTrackItem = null;
							Radio265022.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	/**
	 * Share is forced onto the bar when shown. The refresh item is kept so startRefreshAnimation
	 * can expand it, and an animation asked for before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When enabled, share is always on the bar.
		if (this.shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * A running info task is cancelled so it cannot post a result to a destroyed activity; the
	 * service reference is dropped as well.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Items left unhandled, including the two shuffle items after their mode is applied, are
	 * passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio265022");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				// Service text is used first, ignoring the no_track placeholder, with a remote
				// item's URI appended; otherwise the current playlist item is described. Example:
				// title "Song" and URI "u" give the listening_to text for "Song" followed by " u".
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[] { title });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.getTrackDescription(this.playlist.getCurrentItem());
				}
				// Falls back to the station name when no text was built.
				final String trackDescription = shareText.length() == 0
						? this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationLabelId) }) : shareText;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackDescription);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Dialog 3
	 * starts the fetch that fits the item: stream info for live streams, asset info for bundled
	 * files, remote info for the rest. The result reaches showTrackInfo through the listener or
	 * callback. With no pending item, an error runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, shoutcast, description) shows its heading, divider and
		// text only when its text is non-empty. Otherwise all three are removed.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would have no content height to move into.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio265022.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNewBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						final Radio265022RadioTrackListener trackInfoListener = new Radio265022RadioTrackListener(this, item);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}
					// A live stream whose URL equals lastBadHtml gets empty stream info instead of
					// a new fetch.
					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				final Radio265022TrackInfoCallback callback = new Radio265022TrackInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetInfoTask;
					try {
						final String url = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the URI as is.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (final IOException ex) {
						ex.printStackTrace();
						// When the asset cannot be opened, the state is cleared and a runnable
						// that shows info for the item alone is posted.
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio265022ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				this.trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Radio265022ShowTrackErrorTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code maps to the sound type as in setSoundWithStoragePermission. A denial, or an
	 * empty result from a cancelled request, does nothing. The pending state is cleared after any
	 * code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingRequestType, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingRequestType, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingRequestType, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}
	
	/**
	 * For manager-backed lists, an EXPANDED status starts a new expand and a SAVED status reloads
	 * the file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio265022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Set here and reset in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll position is read from the live dialog only while it is showing; otherwise the
	 * last stored value is kept in memory and not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Each receiver is registered only when its field is null, and onStop clears the fields, so
	 * every start registers them once. The bind uses the service's START action with player type
	 * 3.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so an in-flight bind is not repeated. BIND_AUTO_CREATE creates the
		// service if needed.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		this.updatePlaybackUi();
	}
	
	/**
	 * The playlist is saved only when the manager is not already saving. The updater is removed
	 * from both views because it may be posted on either. The view fields are dropped so they are
	 * looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio265022_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		this.stopBlinking();
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}
	
	/**
	 * The swatch colour, when one was found, replaces the control bar's background.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		// A toolbarColor of -1 means none was found, and the controls keep their background.
		// textColor is passed through, where -1 means "use the theme".
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state and index.
	 * Activity.getPreferences(MODE_PRIVATE) is this activity's own store, separate from the named
	 * file used for shuffle and repeat; refreshPlaylistView reads "listIndex" back from it.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for system settings, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean isTelephonyAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		// A missing TelephonyManager counts as available. PHONE_TYPE_NONE means no telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * A template playlist is handed to the manager as its last playlist, and the resource array
	 * ids tell it what to expand; it is asked to save afterwards. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio265022_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio265022/radio_playlist_1041433_437239_265022";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio265022_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265022_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265022_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265022_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265022_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265022_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}
	
	/**
	 * The adapter is created once and later only given the new playlist, then the list scrolls to
	 * the saved row. Auto-play runs here or in onServiceConnected, whichever finds both the
	 * playlist and the service present, so it happens once however the two arrive.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio265022));
		}
		else {
			final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on a different list. A
			// service paused on this same list is not restarted. autoPlayTrack is always cleared,
			// even when nothing was played.
			if (this.autoPlayTrack >= 0) {
				final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayPending) {
					// Nothing is pending, so the flag is left as is.
					return;
				}
				final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPreferences() {
		// Named store shared by the mode settings, separate from the per-activity store used by
		// savePlaylistState.
		return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * False whenever the service or the local playlist is absent.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.action.SAVE", null, this, Radio265022_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265022_playlist.json");
		// The playlist is handed over before the service starts, so the manager saves this list.
		Radio265022_PlaylistManager.setLastPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Without the menu item yet, only the request is recorded for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startProgressWhenReady;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}
	
	/**
	 * The flag is cleared in every case, so a pending request does not start later.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
	 * of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's last playlist, sync it into the service and
		 * rebuild the list. LOADED also saves it and refreshes the control bar; EXPANDED stops the
		 * refresh animation. NOT_LOADED starts an expand. An ERROR broadcast stops the animation
		 * only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean useServicePlaylist = false;
				// Decided against the old playlist before it is replaced, since the new one would
				// no longer compare the same.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					useServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist lastPlaylist = Radio265022_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					// Repeat is kept from the old list and shuffle taken from getShuffleMode,
					// whatever the manager stored.
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The adopted list is written back through the manager right after loading.
					savePlaylist();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Repaints the bar and resumes blinking when the service sits paused on this
					// list.
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useServicePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					useServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist lastPlaylist = Radio265022_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio265022.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws when the status name matches no PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(statusName)) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this playlist. State changes set the
		 * title, buttons, blinking and seek bar and then redraw the list. Position changes move
		 * the seek bar and time. Text changes update the title, and error messages replace it.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf needs the extra to name a constant; an unknown name
				// throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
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
					}
					case Stopped: {
						resetSeekProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track; new text while the service is stopped
				// and a title is shown becomes empty.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's per-URL records with the file system and playback on a
	 * background thread. A cached flag stays only on Wi-Fi with the file present. A DOWNLOADED
	 * record becomes cached or goes back to NONE. QUEUED items are queued again when downloads are
	 * allowed, and stale PLAYING or STREAMING records become STOPPED. The current item gets
	 * STREAMING, PLAYING or PAUSED. The result reports whether anything changed, and the loops
	 * stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio265022 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.cacheService != null) {
				final boolean wifi = NetworkState.isWifi();
				final boolean connected = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null) {
					final boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in, so no row
					// matches the current track.
					final AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean matches = item.isSameAs(currentItem);
							if (this.activity.cacheService.isAvailable(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(wifi && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.cacheService.markCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.markCached(url, true);
									}
									else {
										this.activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								final CacheState state = cacheItem.state;
								if (connected && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!sameList || !matches)) {
									this.activity.cacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameList && matches) {
								AudioCacheService audioCacheService;
								CacheState cacheState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										audioCacheService = this.activity.cacheService;
										cacheState = CacheState.STREAMING;
									}
									else {
										audioCacheService = this.activity.cacheService;
										cacheState = CacheState.PLAYING;
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its record, and changed stays as it was.
										continue;
									}
									audioCacheService = this.activity.cacheService;
									cacheState = CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(url, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the cached and downloaded flags are
					// reconciled; playback states are left alone.
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (this.activity.cacheService.isAvailable(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.markCached(url, false);
								}
								else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.markCached(url, true);
									}
									else {
										this.activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.cacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * The list is redrawn only for an uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
