/*
 * Shows a station playlist in a RecyclerView and drives playback through a bound AudioService,
 * using AudioCacheService for cache state when it is available. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio264983_PlaylistManager, whose local
 * broadcasts replace the playlist field and push it to the service through syncServicePlaylist.
 * The fields playlist and audioService are shared by every path, and a pending autoplay is
 * consumed by whichever of onServiceConnected or refreshPlaylistView first sees both of them.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the UI follows
 * the service only while the activity is started. Row context menu actions that set a ringtone
 * pass through a write-settings step and a storage-permission step, carrying the chosen action and
 * row in pendingPermissionRequest and pendingPermissionResult across the callbacks.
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

public class Radio264983 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Group ids for the row context menu. onContextItemSelected switches on the group id and reads
	 * the row position from the item id. The ringtone, notification and alarm values are also used
	 * as permission request codes, and onRequestPermissionsResult matches on them, so they must
	 * not collide with request codes used by the base class.
	 */
	private final static int CONTEXT_MENU_SET_RINGTONE = 1;
	private final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_SHARE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_CACHE = 11;
	private final static int CONTEXT_MENU_CACHE_BACKGROUND = 12;
	private final static int CONTEXT_MENU_CANCEL_CACHE = 13;
	private final static int CONTEXT_MENU_PLAY = 14;
	private final static int CONTEXT_MENU_PLAY_NO_BUFFER = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_CLEAR_PLAYBACK_POSITION = 18;
	private final static int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog flow. GETTING_TRACK_INFO is the
	 * spinner shown while metadata is fetched, and TRACK_INFO shows the result.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending ringtone action.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Written to audioService.playerType and to every PLAYER_TYPE extra whenever this activity
	 * hands a playlist or a play request to the service.
	 */
	private final static int PLAYER_TYPE_RADIO = 3;

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private int toolbarBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared against the no_track string when the state or now-playing text
	 * changes.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask recyclerUpdateTask;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog. showTrackInfo and the file listener in onPrepareDialog
	 * fill them, onPrepareDialog reads them, and onSaveInstanceState persists them so the dialog
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose lookup returned StreamInfo.empty(); isNewHtml compares
	 * against it so the same stream is not queried again. It is volatile so that a write from
	 * another thread is seen on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist must go through the playlist manager (load or expand) instead of
	 * being built directly in onCreate. onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh start that did not come from a notification. It means track 0 should start
	 * once both the playlist and the service exist.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem, progressWhenReady and needRefreshAction work together: a refresh animation
	 * requested before the options menu exists is remembered in progressWhenReady and started in
	 * onCreateOptionsMenu, and the refresh item is kept only when needRefreshAction is set.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingDialogTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Passed to StationNames.getName to build the share text when no track text is available.
	 */
	int stationId = -1;

	/**
	 * Action group id and row position of a ringtone request awaiting permission. -1 in either
	 * field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionResult = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tint for the control icons and text. applyToolbarTheme replaces it with the theme or palette
	 * color, and toolbarColorDark is derived from it.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarColorDark = 0xDFFFFFFF;

	/**
	 * serviceBinding stops onStart and playTrack from issuing a second bind while one is in
	 * flight. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Per-feature switches for the row context menu and the share action. With the values shown,
	 * only the share entry and track info are offered, so the ringtone paths run only if these are
	 * turned on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// true while the blinking time text is currently hidden
	private boolean timeHidden = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run on the main thread where dialogs and views can be touched.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Row index taken from the AutoPlayTrack launch extra on a fresh start, or -1. It takes
	 * priority over autoPlayPending and is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's, restores the play/pause, time and blink UI, and runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, and the cast assumes it is
			// an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Does nothing unless the service is already playing this activity's playlist.
			refreshPlaybackUi();

			// onStop stops the blinking, so it is restarted here when the service is found paused
			// on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// When the service already holds this same playlist with items, the service's instance
			// replaces the local one so both share the current index and player state, and the
			// adapter is pointed at it. When the service has no playlist or an empty one, the
			// local playlist is handed over instead. A different non-empty playlist in the service
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the "AutoPlayTrack" extra wins over autoplay from index
				// 0. It is cleared after use so a later reconnect does not start it again. As in
				// refreshPlaylistView, it plays only when the service is stopped or paused on
				// another playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here skips the autoPlayPending branch, so only the explicit track
					// plays. For example, with AutoPlayTrack 2 and a stopped service, row 2
					// starts, and a later reconnect finds -1 and plays nothing.
					return;
				}
				// Track 0 starts only if the service is idle (stopped) or paused on another
				// playlist, so reopening the activity never interrupts what is already playing or
				// paused here.
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache data file and asks
	 * for this activity's cache file to be loaded, which isCachedFilePresent and the context menu
	 * cache actions then rely on.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio264983_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingDialogTask = null;
		}
	};

	/**
	 * Each tick swaps the time label between visible and invisible, with timeHidden recording
	 * which it is now. stopBlinking forces the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing. It reposts itself only while
	 * isPlaying is true, so a pause or stop ends the loop. It is posted on the seek bar when there
	 * is one and otherwise on the time label, and onStop removes it from both.
	 */
	private Runnable timeUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
					return;
				}
				// Without a seek bar only the time label is updated.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a row. The title is followed by a parenthesised list of the
	 * non-empty artist, album and year, in that order. For example, title Song, artist A and year
	 * 1999 with no album give "Song (A, 1999)". For a remote item the URI is appended after a
	 * space. With no title the URI alone is used, and with neither the formatted string gets an
	 * empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String stream = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					// " (Artist)", " (Artist, Album)"
					// " (Artist, [Album], Year)", " (Artist, [Album])", " ([Album], Year)", " (Year)"
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}

				if (item.isRemote()) {
					stream = (text.length() > 0 ? text + " " : text) + item.uri;
				} else {
					stream = text;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				stream = item.uri;
			}
		}

		return getString(R.string.listening_to, stream);
	}

	/**
	 * Records the pending action and row, then makes sure external-storage write permission is
	 * held before calling setAsAudioType. When the permission is missing, it either shows a
	 * rationale dialog whose OK button requests it or requests it directly; the answer arrives in
	 * onRequestPermissionsResult with pendingRequest as the request code. When it is already
	 * granted, the action runs at once and the pending fields are cleared.
	 */
	private void requestStoragePermissionForSetting(int pendingRequest, int position) {
		pendingPermissionRequest = pendingRequest;
		pendingPermissionResult = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// yes button clicked
								ActivityCompat.requestPermissions(Radio264983.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// No break: the negative button falls through to default, so declining
							// and any other button both clear the pending fields.
							case DialogInterface.BUTTON_NEGATIVE:
								// no button clicked ... just ignore
							default:
								// cancelled ... just ignore
								pendingPermissionRequest = -1;
								pendingPermissionResult = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// cancelled ... just ignore
						pendingPermissionRequest = -1;
						pendingPermissionResult = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onDialogClick, onDialogCancel);
			} else {
				// Need to ask
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
			}
		} else {
			// Already good to go!!
			switch (pendingRequest) {
				case CONTEXT_MENU_SET_RINGTONE:
					setAsAudioType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					setAsAudioType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_ALARM_SOUND:
					setAsAudioType(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionResult = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its max-age
	 * extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and NOT_LOADED falls back to loadPlaylistFromResources.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.LOAD", null, this, Radio264983_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264983_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the running lookup, then on the main thread replaces the progress dialog with the
	 * track info dialog. It may be called from the stream task's listener, hence the post through
	 * uiHandler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newLine = System.getProperty("line.separator");

					// StreamInfo.empty() is the result the stream listener receives when a lookup
					// fails, so it is treated like null: the dialog shows only the item title and
					// no stream section.
					if (info != null && info != StreamInfo.empty()) {
						// A non-empty song title is added under the station title, separated by a
						// blank line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines (online or offline status, current and unique
						// listeners, peak, maximum, bitrate), joined by the platform line
						// separator with none after the last. Status reads as online when
						// info.status is non-zero.
						String metaData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						metaData = metaData + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						metaData = metaData + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						metaData = metaData + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						metaData = metaData + getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = metaData;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams carry no artist, album or year, so these are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from the last stream that failed. While lastBadHtml is
	 * null, every non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	/**
	 * False unless the cache service is bound and the name is non-empty. Otherwise it checks that
	 * the file at the service's path for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. When the service's playlist
	 * differs from the current one but is the same logical playlist, the current index is carried
	 * over. When the service holds an unrelated playlist, the method returns without touching the
	 * service. Both shown callers assign this.playlist before calling, so this.playlist and
	 * newPlaylist are the same object there.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the item is looked up in the new list, first as an item
					// and then by URI. For example, a track at index 4 that moved to index 6 after
					// a reload is found at 6. If the index stays -1 or is out of range, the new
					// list keeps its own index.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentTrackIndex = newPlaylist.indexOf(current);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the player state so the new list reports the service's actual state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service has no playlist or the lists are related. The service's own
			// playlist object is replaced by the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Background pass that reconciles cache flags with the files on disk and with the service's
	 * playback state, returning a Boolean that says whether the list must be redrawn. activity
	 * must be set before execute, because it is dereferenced without a check and its fields are
	 * read from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio264983 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean refreshList = false;
			if (list != null && activity.audioCacheService != null) {
				// Sync UI download task with current service states
				boolean online = NetworkState.isWifi();
				boolean queuedAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// position, and the samePlaylist checks below stop any row from being treated
					// as current.
					AudioItem position = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// isCancelled is checked on each row so that cancelling from onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean atPosition = item.isSameAs(position);

						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (!(online && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.markCached(url, false);
									refreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (online && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.markCached(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads are handed to the cache service again only when
							// downloading is allowed, and live streams and items that are not
							// downloadable are skipped.
							if (queuedAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !atPosition)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								refreshList = true;
							}
						}
						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves the
						// row unchanged.
						if (samePlaylist && atPosition) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, state);
							refreshList = true;
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (online && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.markCached(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (online && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.markCached(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							refreshList = true;
						}
					}
				}
			}
			return (new Boolean(refreshList));
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshList = (Boolean) result;
			// The result is ignored once the task is cancelled, so a task cancelled in onStop
			// never redraws the list.
			if (!isCancelled() && refreshList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Both buttons share onClick, so the listener tells them apart by the which argument. Back or
	 * an outside touch goes to onCancel.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.
				setMessage(question).
				setPositiveButton(android.R.string.ok, onClick).
				setNegativeButton(android.R.string.cancel, onClick).
				setOnCancelListener(onCancel).
				create().show();
	}

	/**
	 * The pause button is shown only when the service is playing this activity's playlist.
	 * Otherwise play is shown, even while another playlist plays. The buttons are looked up lazily
	 * because onCreate may run before the controls stub is inflated.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Step before the storage check on devices where apps need the write-settings grant. OK opens
	 * the system screen for this package, and onActivityResult then continues into
	 * requestStoragePermissionForSetting with the saved pending fields. Declining or cancelling
	 * clears them.
	 */
	private void requestWriteSettingsPermission(final int pendingRequest, int position) {
		pendingPermissionRequest = pendingRequest;
		pendingPermissionResult = position;

		DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// no button clicked ... just ignore
					default:
						// cancelled ... just ignore
						pendingPermissionRequest = -1;
						pendingPermissionResult = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// cancelled ... just ignore
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onDialogClick, onDialogCancel);
	}

	/**
	 * Null or empty messages are ignored. A single Toast is created once and then reused, with its
	 * text replaced on each call.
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
	 * A color of -1 means the toolbar theme's primary color is used. If the theme attribute is
	 * missing, toolbarColor keeps its previous value. toolbarColorDark starts from that color and
	 * is replaced by the theme's accent color when the theme is found. The play, pause and stop
	 * icons are then tinted and both text views recolored.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
				this.toolbarColor = color;
			}
		} else {
			this.toolbarColor = color;
		}
		toolbarColorDark = toolbarColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), toolbarColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row index
	 * is valid, that the item is not a live stream, and that a ringtone is only set on a device
	 * with telephony. It then starts SetRingtoneService with the item, playlist folder and type.
	 * Each failed check shows a long toast instead.
	 */
	private void setAsAudioType(int position, int audioType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeLabel(audioType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", audioType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeLabel(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so there is nothing to
	 * ask for.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady is
	 * set so that onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up. Otherwise it forces the label visible
	 * so a stop in the middle of a blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Brings the title, time and buttons in line with the service, but only when the service holds
	 * this activity's playlist.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// A null trackTitleView means the title has not been set since playTrack or onStop
				// reset it, so the service's now-playing text is fetched.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps a single timeUpdater loop running even when
					// this is called repeatedly.
					timeCurrentView.removeCallbacks(timeUpdater);
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, then the activity's
	 * playlist, then the service, then SEQUENTIAL. A saved name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffle = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffle == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Builds an empty playlist description and stores it as the manager's current playlist before
	 * asking the manager to expand the track resource arrays into it and save the result.
	 * Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
	 * refresh animation started here.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio264983_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio264983/radio_playlist_1041433_437239_264983";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio264983_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264983_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264983_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264983_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264983_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264983_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist. It then
	 * scrolls to the row saved by savePlaybackState and consumes any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264983));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Reads the listIndex saved under getPreferences by savePlaybackState. It defaults to
			// row 0.
			int listIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay runs only when both the playlist and the service exist. Otherwise the flags
		// stay set for onServiceConnected, which applies the same rule.
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no explicit track and nothing pending, the method returns and leaves
				// autoPlayPending untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared even when the service was busy and nothing started, so autoplay is tried
			// once per fresh launch.
			autoPlayPending = false;
		}
	}

	/**
	 * Makes row position current, hands the playlist to the service, and sends a play intent
	 * carrying the index. recyclerView must already be set, and nothing is sent when the adapter
	 * has no item at that row or the service is not yet known.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = PLAYER_TYPE_RADIO;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Clearing the cached title view makes the next refreshPlaybackUi fetch the new
			// now-playing text.
			this.trackTitleView = null;
			// If the connection was lost, it is rebound with the same intent and the UI refresh is
			// left to onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so saved state and the
	 * receiver's no_track checks still see it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value. The shown callers pass only those three.
	 */
	private String getAudioTypeLabel(int audioType) {
		int stringId = 0;
		switch (audioType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return getString(stringId);
	}

	/**
	 * The time label is looked up lazily and the text is dropped when it is absent.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's local broadcasts. Every action is ignored while the
	 * service plays a different playlist, so this activity never shows another list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the new title and the pause button, stops blinking, and resets
				// the seek bar and time to 0:00.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// Stopped resets the seek bar and buttons. The title is blanked unless it already
				// shows the no_track text.
				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts blinking the time label. Playing or
				// onServiceConnected stops the blinking again.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}
				default:
					break;
				}

				// Every state change redraws the list so the row play indicators follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A real text is replaced by "" while
				// the service is stopped and the title is not no_track, which keeps a stopped
				// player's title blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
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
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * current one and is pushed to the service; a failed load falls back to expanding from
	 * resources; and expansion results stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old list. It is true when the service has no playlist at all and false when
				// there is no service.
				boolean samePlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat mode is carried over from the old playlist, and shuffle is taken from
				// getShuffleMode, which prefers the saved preference.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio264983_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded list is written back through the manager's SAVE action.
					savePlaylist();
					// samePlaylist can only be true when audioService is non-null, so the
					// dereference is guarded.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
			} else if ("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio264983_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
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
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * per-activity getPreferences file that holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object, then persists it with a synchronous commit so getShuffleMode sees it at once. A
	 * toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service setter rather than the service's playlist, updates the local
	 * playlist, and saves REPEAT_MODE synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The manager's current playlist must be set before the SAVE intent is started, because that
	 * is the list the save writes.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.action.SAVE", null, this, Radio264983_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264983_playlist.json");
		Radio264983_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index. playlist.playerState must be non-null when a
	 * playlist exists, since name() is called on it.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * logical playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean samePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return (samePlaylist);
	}

	/**
	 * Each entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes. Invalid rows get no menu, and track info is offered only when
	 * the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsAudioType.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean doIt = true;
		// The item id carries the row position, and -1 means the item did not come from this
		// activity's row menu.
		int position = menuItem.getItemId();

		if (position != -1) {
			Intent intent;

			switch (menuItem.getGroupId()) {
				case CONTEXT_MENU_SET_RINGTONE: // Set Ringtone
					if (ringtoneEnabled) {
						// When settings are already writable the storage-permission step runs
						// directly; otherwise the write-settings screen comes first and
						// onActivityResult continues from there.
						if (canWriteSettings()) {
							requestStoragePermissionForSetting(CONTEXT_MENU_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND: // Set Notification Sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSetting(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_SET_ALARM_SOUND: // Set Alarm Sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSetting(CONTEXT_MENU_SET_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_SHARE: // Share
					if (shareEnabled) {
						intent = null;

						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(position);
							if (item != null) {
								String stream = buildNowPlayingText(item);
								// Falls back to the station name when the built text is empty.
								if (stream.length() == 0) {
									stream = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								// Add data to the intent, the receiving app will decide
								// what to do with it.
								intent.putExtra(Intent.EXTRA_TEXT, stream);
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
					break;
				// Downloads the track and has the cache service start playback afterwards through
				// a PendingIntent to AudioService. That play intent carries the index, player
				// type, playlist id, manager prefix and title, plus a nested PendingIntent that
				// loads the same JSON playlist. Two RequestCodes.next() values keep the two
				// PendingIntents distinct. Without a bound cache service, the same request goes
				// out as a DOWNLOAD intent with autoplay set.
				case CONTEXT_MENU_CACHE: {
					// Download and queue play
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String playlistTitle = item.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
							if (playlist != null) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264983_PlaylistManager.getPrefsPrefix());
							if (playlistTitle != null && !playlistTitle.isEmpty()) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", playlistTitle);
							}
							Intent loadIntent = Radio264983_PlaylistManager.createLoadIntent(this, "Radio264983_playlist.json");
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPending = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPending != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, playPending);
								} else {
									Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPending);
									startService(serviceIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264983");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues the download without playback, either through the bound cache service or
				// through a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable
				// items are skipped.
				case CONTEXT_MENU_CACHE_BACKGROUND: {
					// Download without playing
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the selection does nothing.
				case CONTEXT_MENU_CANCEL_CACHE: {
					// Cancel pending cache attempt
					if (this.playlist != null && audioCacheService != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case CONTEXT_MENU_PLAY: // Play
				case CONTEXT_MENU_PLAY_NO_BUFFER: { // Play (no buffer)
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264983");
					break;
				}
				// Pause and stop act only on the row that is current in the service's copy of this
				// playlist, so a menu on another row cannot control unrelated playback.
				case CONTEXT_MENU_PAUSE: { // Pause
					if (this.audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = PLAYER_TYPE_RADIO;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
					break;
				}
				case CONTEXT_MENU_STOP: {
					if (this.audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = PLAYER_TYPE_RADIO;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
					break;
				}
				// When the row is currently playing here, playback is stopped and its saved
				// progress is zeroed. For any other row only the progress is zeroed, which needs
				// the cache service. The list is redrawn only if something changed.
				case CONTEXT_MENU_CLEAR_PLAYBACK_POSITION: {
					boolean refresh = false;
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = PLAYER_TYPE_RADIO;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(this.playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(this.playlist.getUri(position), 0);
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
				}
				case CONTEXT_MENU_DELETE_CACHED_FILE: {
					// Delete cached file
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Only records the item and shows the progress dialog. The lookup itself starts in
				// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
				case CONTEXT_MENU_TRACK_INFO: { // Track Info
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				default:
					doIt = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			doIt = super.onContextItemSelected(menuItem);
		}

		return doIt;
	}

	/**
	 * Handles the control bar and indicator buttons. Play, pause and stop need a known service;
	 * without one the click falls through and does nothing. Previous and next go to the service
	 * when it plays this playlist, and otherwise move the local playlist index and redraw the list
	 * without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays the playlist's current row, or row 0 when there is no playlist.
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					this.startService(intent);

					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264983");

					return;
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a
			// toast naming the new state.
			if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
				// playlist or mode as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264983");
	}

	/**
	 * Returning from the write-settings screen. If settings are now writable and both pending
	 * fields are set, the storage-permission step runs next; otherwise the pending action is
	 * dropped. The result code is not used, only the current grant.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
					this.requestStoragePermissionForSetting(pendingPermissionRequest, pendingPermissionResult);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio264983_activity_title);

		// Inflates the radio control bar into the stub before the buttons are looked up. Without
		// it, the play, pause and stop lookups below find nothing.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		// The layout must contain the recycler view, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringInstance = false;
		// Restores the track info dialog state and the refresh flags. restoringInstance becomes
		// true when the dialog was showing or a lookup was in progress, and the keys must match
		// those written in onSaveInstanceState.
		if (savedState != null) {
			restoringInstance = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringInstance;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			restoringInstance = (restoringInstance || this.trackInfoItem != null);
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			boolean value = savedState.getBoolean("StartProgressWhenActionReady");
			progressWhenReady = value;
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
			// replay it.
			autoPlayTrack = (savedState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification do not autoplay track 0.
		autoPlayPending = (savedState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded through it with a maximum age
		// of 86,400,000 ms (24 hours), or 0 while restoring or showing track info. A
		// non-expandable playlist is built directly from the resource arrays and shown at once.
		if (!Radio264983_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio264983_track_types, R.array.Radio264983_track_files);
			if (this.playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!this.showingTrackInfo && !restoringInstance ? 86400000L : 0L);
				loadPlaylistService(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio264983/radio_playlist_1041433_437239_264983";
				builder = builder.fromResources(this, R.array.Radio264983_track_files,
						R.array.Radio264983_track_titles, R.array.Radio264983_track_descriptions,
						R.array.Radio264983_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		} else {
			// While the manager is already busy, only a fresh start recomputes whether the list is
			// expandable, and the refresh animation is shown if it is expanding.
			if (savedState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio264983_track_types, R.array.Radio264983_track_files);
				needRefreshAction = this.playlistExpandable;
			}

			if (Radio264983_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies a
		// palette color.
		applyToolbarTheme(-1);
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. Both buttons of the info dialog only clear
	 * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
	 * dialog, and does nothing when no task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alertDialog = builder.
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, onClick).
						setOnCancelListener(onCancel).
						create();
				dialog = alertDialog;
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(onCancel);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return(dialog);
	}

	/**
	 * Shows share as an always-visible action with its icon, or removes it. The refresh item is
	 * kept only when the playlist can be refreshed, and a refresh animation requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info lookup and drops the service reference; the binding itself is
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position and re-expands from resources.
	 * The shuffle entries set the mode without a toast and still pass the item to the base class.
	 * The repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean doIt = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			this.savePlaybackState();
			this.loadPlaylistFromResources();

			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264983");
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
			this.setShuffleMode(shuffleMode, null);
			doIt = super.onOptionsItemSelected(item);
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			break;
		// Share text comes from the service's now-playing text when the service has a track, with
		// the URI appended for a remote item. Otherwise it comes from the playlist's current item.
		// When the text is still empty, the station name is used.
		case R.id.share: {
			String text = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = this.audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + current.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(this.playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Add data to the intent, the receiving app will decide
			// what to do with it.
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
			} else {
				doIt = super.onOptionsItemSelected(item);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
			} else {
				doIt = super.onOptionsItemSelected(item);
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
			} else {
				doIt = super.onOptionsItemSelected(item);
			}
			break;
		}
		default:
			doIt = super.onOptionsItemSelected(item);
			break;
		}

		return doIt;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and player state whenever the activity leaves the foreground.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, each section (artist, album, year, stream, description) is shown only
	 * when its string is non-empty, and its heading and divider are hidden with it. For
	 * DIALOG_GETTING_TRACK_INFO, the lookup for the stored item is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && trackInfoView != null) {
				View heading;
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title falls back to the track_has_no_title string.
					String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
					textView.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable so it runs after
						// the dialog's layout has measured the content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// For a live stream the stream info task runs unless the URI is the last one that
				// failed, in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// Remembering the failing URI makes the next request for it skip
								// the network and go straight to the empty result.
								if (info == StreamInfo.empty()) {
									// To avoid repeated failed requests for the same stream
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				// Fills the dialog fields from file metadata. A null TrackInfo leaves artist,
				// album and year empty, and the stream section is always blank.
				TrackInfoListener fileListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// An empty title falls back to item.title.
						trackInfoTitle = (info != null && info.title != null && info.title.length() > 0 ? info.title : item.title);
						trackInfoAlbum = (info != null ? info.album : "");
						trackInfoArtist = (info != null ? info.artist : "");
						trackInfoYear = (info != null ? info.year : "");
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Asset items are read from the APK through the asset manager. The playlist folder
				// is prefixed when present, so folder "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					this.trackInfoTask = assetTask;
					try {
						String url = item.uri;
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Radio264983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is read through
				// RemoteInfoTask using its URI.
				RemoteInfoTask urlTask = new RemoteInfoTask(fileListener);
				this.trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// No item was recorded, for example after the task was cleared, so the progress dialog
			// is removed in a posted runnable once the current showDialog call has finished.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio264983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * The request code is the context menu group id passed by requestStoragePermissionForSetting.
	 * On a grant, the saved row is applied with the matching type. The pending fields are cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudioType(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudioType(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudioType(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	/**
	 * Refreshes ads and, for an expandable playlist, picks up the manager's latest result: an
	 * EXPANDED status re-expands from resources, and SAVED reloads the saved file with a 24-hour
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio264983_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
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
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate. The scroll offset is read from the live dialog view
	 * only while the dialog is showing, so the stored trackInfoScrollY is fresh.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless a binding exists or is in flight, then
	 * registers the three local receivers. Each receiver field is null-checked so it is registered
	 * at most once between onStart and onStop, which unregisters it and clears the field.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264983.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		// Brings the UI up to date with a service that is already known; a new binding updates it
		// again in onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Radio264983_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.recyclerUpdateTask != null) {
			this.recyclerUpdateTask.cancel(true);
			this.recyclerUpdateTask = null;
		}

		// Unbinds and clears both flags, so the next onStart issues a fresh bind.
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		stopBlinking();
		// Stops the once-a-second time loop on whichever view it was posted on.
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.timeUpdater);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.timeUpdater);
		}

		// Clears cached views so they are looked up again and the title is fetched anew after the
		// next start.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A palette color of -1 leaves the control bar background unchanged. primaryColor goes to
	 * applyToolbarTheme, where -1 again means the theme's own color.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int primaryColor) {
		if (paletteColor != -1) {
			toolbarBackgroundColor = paletteColor;
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio264983_activity_title));
	}
	@Override
	protected boolean isParentReachable() {
		return (activityHelper.isReachable(this, "material"));
	}
	@Override
	protected boolean isDetailActivity() {
		return (false);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Radio");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
