/*
 * Runs one radio station screen: it shows the station's track list, drives playback through a
 * bound AudioService, and tracks download state through a bound AudioCacheService. The list is
 * either built at once from resource arrays or loaded and expanded by Radio264811_PlaylistManager,
 * which reports back through local broadcasts to PlaylistManagerReceiver. The buttons, list clicks
 * and item context menus all become intents started on the audio or cache service, and
 * AudioServiceReceiver mirrors the service's state, position and title back into the controls.
 * onStart binds the audio service and registers the receivers, and onStop undoes both, so most UI
 * updates happen only while the screen is visible. Context-menu ringtone actions go through a
 * chain of write-settings and storage permission steps before SetRingtoneService is started, and
 * track info goes through progress dialog 3, whose preparation starts a background fetch that ends
 * in dialog 2.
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
 * Acts as its own button click listener and as the adapter's item click and item context-menu
 * listener, so rows and controls all report back to this instance.
 */
public class Radio264811 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Reconciles each playlist track's cache record with file presence, network state and the
	 * audio service's current track on a background thread, and returns whether any record changed
	 * so onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads it without a null check.
		 */
		Radio264811 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			// A pass needs both a playlist and a bound cache service; without either it returns
			// false and nothing is redrawn.
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null
					&& activity.audioCacheService != null) {
				// Network state is read once per pass, so a switch from Wi-Fi to mobile data
				// during the loop is only seen on the next run.
				final boolean isWifi = NetworkState.isWifi();
				final boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service is playing some other list, current is AudioItem.empty(),
					// so no track of this list is matched against the other list's item.
					final boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem current = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistCount = activity.playlist.size();
					changed = false;
					// The loop also stops as soon as the task is cancelled, returning whatever
					// changes were flagged up to that track.
					for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							final String uri = trackItem.uri;
							final boolean isCurrent = trackItem.isSameAs(current);
							if (activity.audioCacheService.isAvailable(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached record stays cached only while on Wi-Fi and while its
								// file is still on disk. For example, on mobile data with the file
								// present it is still marked uncached and the pass reports a
								// change.
								if (cacheItem.cached) {
									if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.markCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// QUEUED tracks are handed to the download queue only when
								// downloading is allowed and the track is downloadable and not a
								// live stream; this does not by itself flag a change.
								final CacheItem.CacheState state = cacheItem.state;
								if (canDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable()
											&& !trackItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameAsCurrent || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets its status from the service itself:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (sameAsCurrent
									&& isCurrent) {
								final AudioCacheService audioCacheService;
								final CacheItem.CacheState targetState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService = activity.audioCacheService;
										targetState = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService = activity.audioCacheService;
										targetState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// Neither playing nor paused means stopped; the track is
										// skipped without a status write and without flagging a
										// change.
										continue;
									}
									audioCacheService = activity.audioCacheService;
									targetState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(uri, targetState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the cached and DOWNLOADED reconciliation runs;
					// playback statuses are left as they are.
					final int playlistCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
						final AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							final String uri = trackItem.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
										// The cached record is still valid, so nothing is written
										// and changed is not set for this track.
										continue;
									}
									activity.audioCacheService.markCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		/**
		 * Cancellation needs no cleanup; no partial result is applied.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The whole adapter is rebound only when the pass changed something and the list view
			// exists, so an unchanged pass costs no redraw.
			final Boolean changed = (Boolean)result;
			if (!isCancelled()
					&& changed
					&& activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shared ParentChecker used by isParentReachable for every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker helper;

	static {
		Radio264811.helper = new AndromoActivity.ParentChecker();
	}

	private static boolean resumeAllowed = true;
	/**
	 * Background colour of the controls bar, set from the toolbar swatch only when that colour is
	 * not -1.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing, saved in the
	 * instance state and compared with the no_track string by the receivers.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a pass never redraws a stopped screen.
	 */
	private CacheSyncTask cacheTask;
	private View infoView;
	/**
	 * Vertical scroll offset of the track info dialog; restored when dialog 2 is prepared and
	 * reset to 0 for freshly fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts shown in dialog 2; they are saved and restored with the
	 * instance state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while progress dialog 3 is in flight, and saved
	 * as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Background task fetching the info for pendingTrack; cancelled when dialog 3 is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen by the UI thread; isNewHtml compares a
	 * stream URL against it before a stream info fetch is started.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list must be loaded or expanded through the playlist manager rather than
	 * built from resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch not opened from a notification, and cleared after the first
	 * auto-play decision so playback starts at most once.
	 */
	private boolean shouldAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, null until the options menu exists; showRefreshProgress defers the
	 * spinner through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it and
	 * it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader pendingCacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Station id passed to StationNames.getName when share text falls back to the station name.
	 */
	int stationId;
	/**
	 * Pending ringtone request: 1, 2 or 3, or -1 when nothing is pending. It survives the
	 * permission dialogs so their callbacks can finish the request.
	 */
	private int permissionRequestCode;
	/**
	 * Despite its name this holds the track index of the pending ringtone request, or -1.
	 */
	private int permissionRingtoneType;
	private PlayerType playerPreference;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast;
	private int foregroundColor;
	private int toolbarColor;
	/**
	 * serviceBound is true between onServiceConnected and unbind; bindRequested stops a second
	 * bindService while a bind is still on its way.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * The context-menu entries follow these flags; only sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareButtonVisible;
	/**
	 * Phase of the blinking time label; flipped on every blinker tick.
	 */
	private boolean blinkVisible;
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed by the
	 * first auto-play decision.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	/**
	 * Refreshes the seek bar and time label, reposting itself every 1000 ms while the service
	 * plays.
	 */
	private Runnable progressUpdater;

	/**
	 * Fields are set here rather than at their declarations; the anonymous connection and runnable
	 * objects capture this activity and reach its fields directly.
	 */
	public Radio264811() {
		this.stationId = -1;
		this.permissionRequestCode = -1;
		this.permissionRingtoneType = -1;
		this.playerPreference = PlayerType.STREAM;
		this.toast = null;
		// Both colours start from the same constant and are overwritten by applyThemeColor.
		this.foregroundColor = -536870913;
		this.toolbarColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = false;
		this.notificationMenuEnabled = false;
		this.alarmMenuEnabled = false;
		this.shareMenuEnabled = true;
		this.shareButtonVisible = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Connection to AudioService: on connect it shares playlists between activity and service
		// and makes the launch's auto-play decision.
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
				// The binder exposes the service through serviceReference; the result may be null,
				// which the checks below allow for.
				audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
				serviceBound = true;
				// The controls are refreshed first, so the title and time reflect what the service
				// is already doing.
				refreshPlaybackUi();
				if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					// A paused service on this list is shown with a blinking time label.
					startBlinking();
				}
				// A non-empty service list for the same playlist replaces the activity's copy, so
				// both share one current index and state; an empty or missing service list is
				// given the activity's list instead.
				if (playlist != null
						&& audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null
							&& servicePlaylist.size() != 0) {
						// A non-empty list for another playlist is left in the service; nothing is
						// handed over in that case.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// A track index from the launching intent takes precedence over plain
					// auto-play of track 0. Both flags are cleared so playback starts at most once
					// per launch. As in refreshList, it fires only if the service is stopped, or
					// paused on another playlist.
					final boolean sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean mayAutoPlay = audioService.isStopped()
							|| audioService.isPaused() && !sameAsCurrentPlaylist;
					if (autoPlayTrack >= 0) {
						if (mayAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						shouldAutoPlay = false;
						return;
					}
					if (shouldAutoPlay) {
						if (mayAutoPlay) {
							playTrack(0);
						}
						shouldAutoPlay = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// sets it to null.
				serviceBound = false;
			}
		};
		// Connection to AudioCacheService; its reference is what CacheSyncTask and the download
		// context actions use.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
				audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
				cacheBound = true;
				// The cache service is given one file name and then asked to load the screen's own
				// cache file; the two calls use different names.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.requestLoad("Radio264811_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				// A lost cache service also drops any pending cache task.
				pendingCacheTask = null;
			}
		};
		// Each tick shows the label when blinkVisible was true and hides it otherwise, then flips
		// the flag, so the label alternates between visible and invisible.
		this.blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// The label is looked up lazily, so a tick before it exists does nothing.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						// getPosition returns -1 when there is no position; the label then shows
						// 0:00 instead of a formatted time.
						final int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						// The repost happens only while playing, so the loop ends by itself on
						// pause or stop and refreshPlaybackUi starts it again.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					} else {
						// Without a seek bar only the time label is updated and the repost goes
						// through that label.
						final int position = audioService.getPosition();
						if (position != -1) {
							setCurrentTime(TimeFormatter.format(position));
						} else {
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track: the title with album, artist and year in brackets, plus
	 * the URI for remote items, wrapped in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String infoText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null
					&& title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				boolean hasAlbum;
				if (album != null && album.length() > 0) {
				    hasAlbum = true;
				} else {
				    hasAlbum = false;
				}
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
				    hasArtist = true;
				} else {
				    hasArtist = false;
				}
				boolean hasYear;
				if (year != null && year.length() > 0) {
				    hasYear = true;
				} else {
				    hasYear = false;
				}
				// Example: title Song with album A, artist B and year 1999 gives Song (A, B,
				// 1999); with only artist B and year 1999 it gives Song (B, 1999); with only the
				// year it gives Song (1999).
				if (hasAlbum || hasArtist || hasYear) {
					String editTitle = title + " (";
					if (hasAlbum) {
						final String withAlbum = editTitle + album;
						editTitle = hasArtist ? withAlbum + ", " + artist : withAlbum;
						if (hasYear) {
							editTitle = editTitle + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							editTitle = editTitle + year;
						}
					} else {
						editTitle = editTitle + artist;
						if (hasYear) {
							editTitle = editTitle + ", " + year;
						}
					}
					title = editTitle + ")";
				}
				// For remote items the URI follows the title after one space; title is never empty
				// here, so the space is always added.
				infoText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				// Without a title the bare URI is used; with neither title nor URI the text stays
				// empty.
				final String uri = audioItem.uri;
				if (uri != null
						&& uri.length() > 0) {
					infoText = audioItem.uri;
				}
			}
		}
		// The result always goes through the listening_to format, even when infoText is empty.
		return this.getString(R.string.listening_to, infoText);
	}

	/**
	 * Stores the request so the permission callbacks can finish it; when the storage permission is
	 * already granted the ringtone is set at once.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog is shown first; declining or cancelling
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							// The request uses the stored code, so onRequestPermissionsResult
							// receives the same 1, 2 or 3.
							ActivityCompat.requestPermissions(Radio264811.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
							return;
						}
						default: {
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
				return;
			}
			// Without a rationale the system request goes out directly, and the pending fields are
			// kept for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Request codes map onto ringtone types: 1 to 1, 2 to 2 and 3 to 4, matching
		// ringtoneTypeName's ringtone, notification sound and alarm sound.
		switch (requestCode) {
		case 1: {
			this.setRingtone(trackIndex, 1);
			break;
		}
		case 2: {
			this.setRingtone(trackIndex, 2);
			break;
		}
		case 3: {
			this.setRingtone(trackIndex, 4);
			break;
		}
		default: {
			break;
		}
		}
		// The immediate path finishes here, so the pending request is cleared.
		this.permissionRequestCode = -1;
		this.permissionRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list with the given age limit; the
	 * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.action.LOAD", null, this, Radio264811_PlaylistManager.class);
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264811_playlist.json");
		loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Called once the info for a track is ready: clears the in-flight markers at once, then on the
	 * handler swaps progress dialog 3 for info dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
					// progress dialog with a new cancel listener.
					removeDialog(3);
					setStreamTrackInfo(audioItem, streamInfo);
					// The scroll offset is reset so new info opens at the top, unlike a restored
					// dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog texts for a stream: title, optional current song and listener statistics;
	 * artist, album and year are blanked so their rows are hidden.
	 */
	private void setStreamTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		String shoutcast;
		// The comparison with StreamInfo.empty() uses references, so only that exact object counts
		// as no info.
		if (streamInfo != null
				&& streamInfo != StreamInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the track title, a blank line and the
			// song, for example Station, then Song A two lines below.
			this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
			// A non-zero status selects the online text, zero the offline one.
			shoutcast = new StringBuilder()
					.append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list and persists it under
	 * PLAYLIST_MODE, where getPlaylistMode reads it back; a null or empty message means no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null
				&& message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's list and persists it under
	 * REPEAT_MODE; a null or empty message means no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null
				&& message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service plays this screen's list. For example, with
	 * another station playing, play is shown even though the service is playing.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null or empty name or without the cache service; otherwise checks the path the
	 * cache service resolves for that name.
	 */
	private boolean cachedFileExists(final String path) {
		return this.audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(final String url) {
		return url != null
				&& false == url.equals(this.lastBadHtml);
	}

	/**
	 * Stores the request and offers the system write-settings screen for this package; its result
	 * returns to onActivityResult with request code 50, which continues with the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionRingtoneType = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
					return;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
					startActivityForResult(intent, 50);
					return;
				}
				default: {
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionRingtoneType = -1;
			}
		});
	}

	/** Hands the new playlist to the audio service, keeping the current track where the service already plays it. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens without the service or a new list.
		if (this.audioService != null
				&& newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list already matches the activity's list, no current index is
				// searched for and only state and list are handed over.
				if (!servicePlaylist.matches(this.playlist)) {
					// A service list for another playlist is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service has no list yet, which then simply receives the new
			// one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null
				&& message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A colour of -1 asks for the toolbar theme's primary colour; if no toolbar theme is set, the
	 * previous foregroundColor stays. The controls are then tinted with foregroundColor.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			    this.foregroundColor = color;
			}
		} else {
			this.foregroundColor = color;
		}
		// toolbarColor falls back to the foreground colour and becomes the theme's accent colour
		// when a toolbar theme exists.
		this.toolbarColor = this.foregroundColor;
		final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
		    this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.foregroundColor);
		}
		final ImageView playIcon = this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.foregroundColor);
		}
		final TextView timeView = this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.foregroundColor);
		}
		final ImageView stopIcon = this.findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for a ringtone, that the device has telephony; then
	 * SetRingtoneService does the work. Each failed check shows its own toast.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtone type 1 needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!this.hasTelephony()
							&& ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the ringtone type all travel as extras;
					// the folder is needed to locate the track file.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The time label is looked up lazily and reused; without it the call does nothing.
	 */
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Starts the given track on the service with this screen's list. The track must exist in the
	 * adapter and the service must be bound; otherwise only the list's current index moves.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		// recyclerView is dereferenced without a check, so this must not run before onCreate
		// assigns it.
		final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(currentIndex) : null) != null
				&& this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentIndex);
			this.startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again, because it sets the title only when that view is null.
			this.trackTitleView = null;
			// When unbound, the same intent is used to bind; onServiceConnected then refreshes the
			// controls.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlaybackUi();
		}
	}

	/**
	 * statusText is stored even when the title view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps ringtone type 1, 2 and 4 to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		int nameResId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
			case 1: {
				nameResId = R.string.ringtone;
				break;
			}
			case 2: {
				nameResId = R.string.notification_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return this.getString(nameResId);
	}

	/**
	 * Gives radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Re-expands the list from the resource arrays: the base list is published to the manager,
	 * then the manager expands it and saves the result to the JSON file. The spinner runs until a
	 * PLAYLIST_EXPANDED or expansion error broadcast hides it.
	 */
	private void reloadPlaylist() {
		final Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264811_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio264811/radio_playlist_1041433_437239_264811";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		// Repeat starts OFF here, but the expanded list later takes the current list's repeat mode
		// in PlaylistManagerReceiver.
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio264811_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264811_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264811_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264811_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264811_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264811_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshProgress();
	}

	/**
	 * Binds the current list to the adapter, restores the saved scroll position and makes the
	 * auto-play decision once both a list and a service exist.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264811));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePosition; 0 scrolls to the top when nothing was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// A track index from the intent wins over plain auto-play and is cleared even when
			// playback is not started.
			if (this.autoPlayTrack >= 0) {
				final boolean sameAsCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist,
				// so an active session is never interrupted.
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !sameAsCurrentPlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Nothing to decide; shouldAutoPlay stays false.
				if (false == this.shouldAutoPlay) {
					return;
				}
				final boolean sameAsCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused() && !sameAsCurrentPlaylist) {
					this.playTrack(0);
				}
			}
			// Without a list or a service the flags stay set, so onServiceConnected can still make
			// the decision.
			this.shouldAutoPlay = false;
		}
	}

	/**
	 * Named preference file holding shuffle and repeat modes; separate from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved PLAYLIST_MODE, then the list's mode, then the service's mode,
	 * then SEQUENTIAL. Example: nothing saved and no list yet but a bound service gives the
	 * service's mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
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
	 * Saves the first fully visible row, plus the list's player state and current track, into the
	 * activity preferences.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top is saved instead.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The label is left visible, so a blink interrupted while hidden does not leave it blank.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below Android M there is no write-settings permission to ask for, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action as a spinner, or remembers the request until onCreateOptionsMenu
	 * sets refreshItem.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * Also clears a deferred request, so a menu created later does not start a stale spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Updates title, time and play/pause buttons only when the service plays this list; otherwise
	 * the controls keep their current state.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null
				&& this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					// Removing before posting keeps a single pending updater, so repeated
					// refreshes do not stack into several one-second loops.
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setCurrentTime("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's list as the manager's current list, then asks the manager to save
	 * it; the manager reads the list from there, not from the intent.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.action.SAVE", null, this, Radio264811_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264811_playlist.json");
		Radio264811_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	@Override
	public final void onItemClick(final int trackIndex) {
		// A negative index means no row, so nothing is played or logged.
		if (trackIndex < 0) {
			return;
		}
		this.playTrack(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264811");
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int trackIndex) {
		if (this.playlist != null
				&& this.playlist.isValidIndex(trackIndex)) {
			final AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				// The track info entry is only offered when the row has an item.
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (this.ringtoneMenuEnabled
					&& this.hasTelephony()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio264811_activity_title);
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

	/**
	 * Reachability is decided by the shared ParentChecker with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Radio264811.helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the code used when opening the write-settings screen.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				// Granted with a request pending: continue with the storage permission step using
				// the stored code and track index.
				if (this.permissionRequestCode != -1
						&& this.permissionRingtoneType != -1) {
					this.requestStoragePermission(this.permissionRequestCode, this.permissionRingtoneType);
				}
			} else {
				// Not granted: the request is dropped.
				this.permissionRequestCode = -1;
				this.permissionRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons; play, pause and stop need a bound service and otherwise do
	 * nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays from the list's current index, or 0 without a list.
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264811");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it plays this list; otherwise only
				// the local current index moves and the rows are redrawn, with no playback.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the effective mode from getPlaylistMode, so it flips what was
				// last saved even before a list exists.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// list or mode counts as OFF.
				final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index; groups that return early
	 * skip the analytics logging at the end.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// -1 means the entry carries no track index, so it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// Only records the track and shows dialog 3; onPrepareDialog for that dialog starts the
		// actual fetch.
		case 6: {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					this.pendingTrack = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		// Ringtone types first need write-settings access; with it the storage permission step
		// follows, without it the settings screen is offered first.
		case 1: {
			if (this.ringtoneMenuEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermission(1, itemId);
				} else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		}
		case 2: {
			if (this.notificationMenuEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermission(2, itemId);
				} else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		}
		case 3: {
			if (this.alarmMenuEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermission(3, itemId);
				} else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		}
		case 4: {
			if (this.shareMenuEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					final AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						// Falls back to the station name when the described text is empty.
						String shareText = this.describeTrack(track);
						if (shareText.length() == 0) {
							shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			return true;
		}
		// Downloads a track and plays it once the download completes: the play intent carries the
		// track index, playlist id, manager prefix, optional title and a pending load intent for
		// the saved list.
		case 11: {
			if (this.playlist != null) {
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null
						&& track.isDownloadable()
						&& !track.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next().
					final int nextCode = RequestCodes.next();
					final Playlist currentPlaylist = this.playlist;
					final String title = track.title;
					final Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264811_PlaylistManager.getActionPrefix());
					if (title != null
							&& false == title.isEmpty()) {
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
					}
					final Intent loadIntent = Radio264811_PlaylistManager.createLoadIntent(this, "Radio264811_playlist.json");
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent playPendingIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service takes the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the same autoplay
						// intent.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(track.uri, false, true, playPendingIntent);
							// Both download paths break out of the switch, so this action is
							// logged as a play at the end.
							break;
						}
						final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
						this.startService(downloadIntent);
						break;
					}
					// No PendingIntent could be created, so the download is not started.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		}
		case 12: {
			if (this.playlist != null) {
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null
						&& track.isDownloadable()
						&& !track.type.isLiveStream()) {
					// Queues a download with autoplay off, either directly or through a DOWNLOAD
					// intent when the cache service is not bound.
					if (this.audioCacheService != null) {
						this.audioCacheService.queueDownload(track.uri);
						return true;
					}
					final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}
			}
			return true;
		}
		case 13: {
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (this.playlist != null
					&& this.audioCacheService != null) {
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					this.audioCacheService.cancelDownload(track.uri);
				}
			}
			return true;
		}
		// Both groups play the track and break, so they are logged as plays at the end.
		case 14:
		case 15: {
			this.playTrack(itemId);
			break;
		}
		case 16: {
			// Pause is sent only when the row is the current track of the list the service is
			// playing.
			if (this.audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			return true;
		}
		case 17: {
			// Stop uses the same check as pause.
			if (this.audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			return true;
		}
		// Resets a track's saved progress to 0, stopping playback first when it is the service's
		// current track; the rows are redrawn only when something was reset.
		case 18: {
			if (this.audioService != null
					&& this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19: {
			// Deletes the track's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			if (this.playlist != null) {
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteItem(track.uri);
						return true;
					}
					final Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
					this.startService(deleteIntent);
				}
			}
			return true;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Reached only through a break, that is from the download-and-play and play groups.
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264811");
		return true;
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, the saved state is restored
	 * before the list is loaded, and the list is then either built here or requested from the
	 * playlist manager.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio264811_activity_title);
		final ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			// A stub that inflates to nothing is hidden.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A track info fetch that was in flight counts as restoring, so the list below is
			// loaded without age limit.
			if (this.pendingTrack != null) {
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
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The intent's track index is used only on a fresh start, so recreation after rotation
			// does not start playback again.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted on a fresh start that did not come from a notification.
		this.shouldAutoPlay = (bundle == null && false == fromNotification);
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the list.
		if (false == Radio264811_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264811_track_types, R.array.Radio264811_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed instead when track info was showing or
				// being fetched.
				long maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0L;
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays
				// and shown at once.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio264811/radio_playlist_1041433_437239_264811";
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio264811_track_files, R.array.Radio264811_track_titles, R.array.Radio264811_track_descriptions, R.array.Radio264811_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshList();
			}
		} else {
			if (bundle == null) {
				// On recreation these flags come from the bundle; they are derived here only on a
				// fresh start.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264811_track_types, R.array.Radio264811_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion already running gets its spinner shown again.
			if (Radio264811_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 picks the toolbar theme colour until onToolbarSwatchReady supplies a real one.
		this.applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it is
		// fetched.
		switch (id) {
		case 2: {
			// infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					// Both OK and cancel clear the flag, so the dialog is not reshown after
					// recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					showingTrackInfo = false;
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
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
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
	 * Keeps the share action always visible or removes it, and keeps the refresh action only when
	 * the list is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareButtonVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshItem is set.
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true; the shuffle items and unknown ids go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			// This screen has no current track to jump to, so the entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before the reload so refreshList can restore it
			// afterwards.
			this.savePosition();
			this.reloadPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264811");
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				// The repeat entries need a list; without one they fall through to the superclass.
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
			String infoText = "";
			// With a track in the service, the share text is its now-playing text plus the URI for
			// remote items; otherwise the list's current track is described.
			if (this.audioService != null
					&& this.audioService.hasTrack()) {
				final String trackName = this.audioService.getNowPlayingText();
				if (trackName != null
						&& trackName.length() > 0
						&& false == trackName.equals(this.getString(R.string.no_track))) {
					infoText = this.getString(R.string.listening_to, trackName);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null
						&& currentItem.isRemote()) {
					if (infoText.length() > 0) {
						infoText += " ";
					}
					infoText += currentItem.uri;
				}
			} else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				infoText = this.describeTrack(this.playlist.getCurrentItem());
			}
			String text;
			// With nothing to share, the station name fills the listening_to text.
			if (infoText.length() == 0) {
				text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
			} else {
				text = infoText;
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			// The shuffle entries apply their mode and still report unhandled.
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
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is written on every pause, so a restart scrolls back to it.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled on every showing; each section's heading, divider and text are
		// hidden together when the text is empty.
		if (id == 2) {
			if (this.showingTrackInfo && this.infoView != null) {
				final TextView titleView = this.infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text;
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						text = this.trackInfoTitle;
					} else {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						text = this.getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				final View artistHeading = this.infoView.findViewById(R.id.artist_heading);
				final View artistLine = this.infoView.findViewById(R.id.artist_line);
				final TextView artistView = this.infoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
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
				final View albumHeading = this.infoView.findViewById(R.id.album_heading);
				final View albumLine = this.infoView.findViewById(R.id.album_line);
				final TextView albumView = this.infoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.infoView.findViewById(R.id.year_heading);
				final View yearLine = this.infoView.findViewById(R.id.year_line);
				final TextView yearView = this.infoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = this.infoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.infoView.findViewById(R.id.description_line);
				final TextView descriptionView = this.infoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
						    // The scroll is posted so it runs after the new text has been laid
						    // out; scrolling at once could be clamped to the old height.
						    scrollView.post(new Runnable() {
						        @Override
						        public final void run() {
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
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that fits the track: stream info for live streams, tag
			// info from the asset for bundled tracks, remote info for anything else.
			final AudioItem pendingTrack = this.pendingTrack;
			if (pendingTrack != null) {
				if (pendingTrack.type.isLiveStream()) {
					// A stream URL equal to lastBadHtml is not fetched again; empty stream info is
					// shown at once instead.
					if (this.isNewHtml(pendingTrack.uri)) {
						this.pendingTrack = pendingTrack;
						final AudioItemCallback task = new AudioItemCallback(this, pendingTrack);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(task);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { pendingTrack.uri });
						return;
					}
					this.showTrackInfo(pendingTrack, StreamInfo.empty());
					return;
				}
				this.pendingTrack = pendingTrack;
				final TrackDetailsCallback task = new TrackDetailsCallback(this, pendingTrack);
				if (pendingTrack.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(task);
					this.trackInfoTask = assetInfoTask;
					try {
						final String uri = pendingTrack.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Assets are opened under the playlist folder. Example: folder music and
						// URI a.mp3 give music/a.mp3, while a null or empty folder uses the URI
						// alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrack = null;
						if (this.handler != null) {
							this.handler.post(new TrackInfoRefreshRunnable(this, pendingTrack));
						}
						return;
					}
				}
				final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(task);
				this.trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { pendingTrack.uri });
				return;
			}
			// Without a pending track, TrackInfoMissingRunnable is posted instead of starting a
			// fetch.
			if (this.handler != null) {
				this.handler.post(new TrackInfoMissingRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Same code-to-type mapping as requestStoragePermission; the ringtone is set only when the
		// first result is granted.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.permissionRingtoneType, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.permissionRingtoneType, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.permissionRingtoneType, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		// The pending request is cleared whatever the outcome, including codes passed to the
		// superclass.
		this.permissionRequestCode = -1;
		this.permissionRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists are refreshed on restart: an expanded list is expanded again
		// and a saved one is loaded with the 24-hour limit.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio264811_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.reloadPlaylist();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingTrack is saved only when a fetch is in flight, so onCreate knows whether to
		// restart it.
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing; otherwise the last known
		// value is not saved.
		if (this.showingTrackInfo
				&& this.infoView != null) {
			final View scrollView = this.infoView.findViewById(R.id.scrollview);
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
	 * Binds the audio service once and registers the three local receivers; onStop undoes each of
	 * these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerPreference = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind already requested by playTrack is not repeated.
		if (false == this.serviceBound
				&& false == this.bindRequested) {
			this.bindRequested = true;
			final Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			this.bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// Brings the controls up to date in case the service is already bound.
		this.refreshPlaybackUi();
	}

	/**
	 * Saves the manager-backed list unless the manager is still busy with it, stops background
	 * work and updates, unbinds and unregisters; broadcasts sent while stopped are not received.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Radio264811_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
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
		this.stopBlinking();
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		// The cached views are dropped and looked up again on next use.
		this.trackTitleView = null;
		this.seekBar = null;
		// A spinner still running is collapsed, and any deferred start is cleared.
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 means no swatch colour, so the controls bar keeps its background; the text colour is
		// applied in any case.
		if (color != -1) {
			this.controlsColor = color;
			final LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.controlsColor);
			}
		}
		this.applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Tells the two ringtone service actions apart; neither changes any state of the
			// screen.
			final String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is handed to the service; a list that could not be loaded is expanded again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = "com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded) {
				// Decided before the list is replaced: the service gets the new list only if it
				// has none or holds the same playlist as the old one.
				boolean handToService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					handToService = true;
				}
				// Loaded and expanded lists keep the current list's repeat mode (off without one)
				// and the current shuffle mode, whatever was stored with them.
				final Playlist.RepeatMode loadedRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
				// The manager's current list is the loaded result; without one nothing changes.
				final Playlist currentPlaylist = Radio264811_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved again right away through the manager.
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A paused service on the new list resumes the blinking time label.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion from the resources.
				reloadPlaylist();
				return;
			}
			if ("com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handToService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					handToService = true;
				}
				// Same adoption as for a loaded list, without the save and UI refresh; the
				// expansion already saved its result.
				final Playlist.RepeatMode loadedRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
				final Playlist currentPlaylist = Radio264811_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden whether or not an expanded list was available.
				hideRefreshProgress();
				return;
			}
			// Only ERROR broadcasts with a status reach this switch; only an expansion error hides
			// the spinner.
			if (!"com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio264811.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						hideRefreshProgress();
						return;
					}
					default: {
						return;
					}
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

	/**
	 * Mirrors the service's broadcasts into the controls, ignoring all of them unless the service
	 * plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button and resets time and progress before playback
				// begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows the no_track text.
					if (statusText != null
							&& false == statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing refreshes title and time and restarts the progress loop through
					// refreshPlaybackUi.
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
				// Every state change redraws the rows so their state indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and the title is not
				// already no_track, the new text is replaced by an empty title.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& false == statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR reaches the body; a present error message replaces the title.
			if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
