/*
 * Drives a radio station screen: it shows the station's playlist in a RecyclerView with play,
 * pause and stop controls, and hands playback to a bound AudioService. The playlist is either
 * built at once from resource arrays or requested from Radio264213_PlaylistManager, whose local
 * broadcasts (handled by PlaylistManagerReceiver) replace the list and resync the service, while
 * AudioServiceReceiver mirrors the service's state into the controls. onCreate builds or requests
 * the playlist, onStart binds the service and registers the receivers, and onStop undoes both, so
 * playback UI refreshes do nothing until onServiceConnected has stored the service. Context menu
 * entries fetch track info into a dialog, share a track, drive the audio cache, or set a track as
 * ringtone, notification or alarm sound after a write-settings and storage permission flow.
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
 * The activity registers itself as click listener for the control buttons and passes itself three
 * times to the AudioListAdapter constructor, matching the listener interfaces it implements; row
 * taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Radio264213 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Every AudioServiceReceiver broadcast and most playback UI updates are gated on this check,
	 * so when the service is playing a different playlist this screen's controls are left alone.
	 * It is false before the service connects and when either playlist is null.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private static boolean enabled = true;
	/**
	 * Resource id handed to StationNames.getName to name the station when a share message would
	 * otherwise be empty.
	 */
	int fallbackResId = -1;
	/**
	 * Set in onCreate for a fresh launch not opened from a notification; refreshList or
	 * onServiceConnected, whichever first has both playlist and service, plays track 0 and clears
	 * it, so this autoplay happens at most once per creation.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
	 * saved state so a rotation does not replay it; -1 means none, and any value of 0 or above
	 * takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheService audioCacheService;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private String statusText;
	private Toast toast = null;
	private PlaylistCacheTask prepareTask;
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while bindingRequested is set as soon as
	 * bindService is called so a second onStart before the connection arrives does not bind twice;
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton stopButton;
	private int displayRotation = -1;
	private int toolbarColor;
	/**
	 * Starting tint for the controls until applyThemeColors, called at the end of onCreate,
	 * replaces it; themeAltColor is derived from themeColor there.
	 */
	private int themeColor = -536870913, themeAltColor = -536870913;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm) and track index carried through the
	 * confirm dialog, the system settings screen and the permission prompt; -1 in either means
	 * nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionExtra = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TrackInfoLoader cacheObserver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean blinkVisible = false;
	/**
	 * Each run of this runnable flips the current-time view between visible and invisible, which
	 * makes the time blink while paused. Starting from blinkVisible false, the first run hides the
	 * view and sets the flag, so the second run shows it again. The Stopped, Preparing and Playing
	 * handlers stop the timer and force the view visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio264213.this.timeCurrentView != null) {
				if (Radio264213.this.blinkVisible) {
					Radio264213.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio264213.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

				Radio264213.this.blinkVisible = !Radio264213.this.blinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and writes it to the seek bar, when one exists, and to the time
	 * label; it reposts itself one second later only while the service reports playing, so the
	 * chain ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Radio264213.this.audioService != null) {
				int pos;
				if (Radio264213.this.seekBar != null) {
					pos = Radio264213.this.audioService.getPosition();
					if (pos != -1) {
						Radio264213.this.seekBar.setProgress(pos);
						Radio264213.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Radio264213.this.seekBar.setProgress(pos);
						Radio264213.this.setCurrentTime("0:00");
					}

					if (Radio264213.this.audioService.isPlaying()) {
						Radio264213.this.seekBar.postDelayed(Radio264213.this.progressRunnable, 1000L);
					}
				} else {
					pos = Radio264213.this.audioService.getPosition();
					if (pos != -1) {
						Radio264213.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Radio264213.this.setCurrentTime("0:00");
					}

					if (Radio264213.this.audioService.isPlaying()) {
						Radio264213.this.timeCurrentView.postDelayed(Radio264213.this.progressRunnable, 1000L);
					}
				}
			}

		}
	};
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceReference yields the AudioService;
			// any other binder makes this cast throw ClassCastException.
			Radio264213.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio264213.this.serviceBound = true;
			// The UI is refreshed first from the service's state as found, before the playlists
			// are reconciled below.
			Radio264213.this.refreshPlaybackUi();
			if (Radio264213.this.audioService != null && Radio264213.this.isPlayingPlaylist()) {
				if (Radio264213.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio264213.this.blinkHandler != null) {
					Radio264213.this.blinkHandler.start();
				}
			}

			// When the service already holds a non-empty playlist that isSamePlaylist judges equal
			// to ours, this screen adopts the service's instance so its current index and state
			// match what is playing, and the adapter is pointed at it; when the service holds
			// nothing or an empty list, it is given ours. A different non-empty playlist in the
			// service is left untouched.
			if (Radio264213.this.playlist != null && Radio264213.this.audioService != null) {
				Playlist servicePlaylist = Radio264213.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio264213.this.playlist.isSamePlaylist(servicePlaylist)) {
						Radio264213.this.playlist = servicePlaylist;
						// Player type 3 is the value this class sets every time it hands the
						// service a playlist, always together with setAutoPlay(false) here.
						Radio264213.this.audioService.playerType = 3;
						Radio264213.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Radio264213.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Radio264213.this.audioService.setPlaylist(Radio264213.this.playlist);
					Radio264213.this.audioService.playerType = 3;
					Radio264213.this.audioService.setAutoPlay(false);
				}

				// As in refreshList, this plays only when the service is stopped, or paused on a
				// different playlist.
				boolean samePlaylist = Radio264213.this.playlist.isSamePlaylist(Radio264213.this.audioService.getPlaylist());
				boolean mayPlay = Radio264213.this.audioService.isStopped() || Radio264213.this.audioService.isPaused() && !samePlaylist;
				// autoPlayTrack wins over autoPlayOnStart. Both are cleared even when mayPlay is
				// false, so a request is consumed once; for example, opening the screen while the
				// service is paused on this same playlist clears them without restarting playback.
				if (Radio264213.this.autoPlayTrack >= 0) {
					if (mayPlay) {
						Radio264213.this.playTrackAt(Radio264213.this.autoPlayTrack);
					}
					Radio264213.this.autoPlayTrack = -1;
					Radio264213.this.autoPlayOnStart = false;
				} else if (Radio264213.this.autoPlayOnStart) {
					if (mayPlay) {
						Radio264213.this.playTrackAt(0);
					}
					Radio264213.this.autoPlayOnStart = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio264213.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Stores the cache service, then points it at its data file and asks it to load this
			// screen's cache file; both names are fixed strings.
			Radio264213.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio264213.this.cacheBound = true;
			Radio264213.this.audioCacheService.selectFile("audio_cache.dat");
			Radio264213.this.audioCacheService.requestLoad("Radio264213_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect the cache observer reference is dropped along with the bound flag.
			Radio264213.this.cacheBound = false;
			Radio264213.this.cacheObserver = null;
		}
	};

	/**
	 * State of the track info dialog (id 2): scroll offset and six text sections. All are written
	 * in onSaveInstanceState and read back in onCreate, so the dialog can be shown again with the
	 * same content after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; set before
	 * showDialog(3), read by onPrepareDialog, and cleared when the fetch finishes or is cancelled.
	 * A non-null value restored in onCreate counts as a visible info dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Set by the stream info error callback when its code is -1 or -3; isNotLastBadHtml compares
	 * an item's uri with it, and a match gets the empty-info dialog at once instead of a new
	 * query. It survives rotation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track arrays need expanding through the playlist manager; it selects
	 * between requesting the saved playlist file and building the list directly in onCreate, and
	 * drives reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * Refresh action from the options menu, or null when it was removed or the menu does not exist
	 * yet; its action view is expanded while an expansion runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an expansion starts before the menu is created, so onCreateOptionsMenu can expand
	 * the refresh action then.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh; //refresh action visible
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Builds the share text for a track. With a title, the non-empty album, artist and year follow
	 * in parentheses, in that order and comma separated: title Song, album A, no artist and year
	 * 2000 give Song (A, 2000); with none of them it is just the title. A remote item then gets
	 * its uri appended after a space. An item with no title falls back to its uri, and a null item
	 * to an empty string; the result is placed into the listening_to string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String listeningText = "";
		String pubDate = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					pubDate = title + " (";
					if (hasAlbum) {
						pubDate = pubDate + album;
						if (hasArtist) {
							pubDate = pubDate + ", " + artist;
						}

						if (hasYear) {
							pubDate = pubDate + ", " + year;
						}
					} else if (hasArtist) {
						pubDate = pubDate + artist;
						if (hasYear) {
							pubDate = pubDate + ", " + year;
						}
					} else if (hasYear) {
						pubDate = pubDate + year;
					}

					pubDate = pubDate + ")";
				} else {
					pubDate = title;
				}

				if (audioItem.isRemote()) {
					if (pubDate.length() > 0) {
						pubDate = pubDate + " ";
					}

					pubDate = pubDate + audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				pubDate = audioItem.uri;
			}

			listeningText = pubDate;
		}

		listeningText = this.getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Yields radio_event.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Returns the class names of the parent activities.
	 *
	 * @return An array of the parent classes' names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Checks whether the parent activity can be reached from this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Gets the title of the activity that's used for analytics.
	 *
	 * @return The title of the activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio264213_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Before API 23 there is no run-time grant for writing system settings to check, so this
	 * returns true there; from API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is returned, or when the phone type is not PHONE_TYPE_NONE.
	 * Ringtone entries are hidden and refused when this is false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Resolves the shuffle mode in order: the name saved under PLAYLIST_MODE, then the current
	 * playlist's mode, then the service's, then SEQUENTIAL. A saved name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The PLAYLIST_MODE and REPEAT_MODE keys hold enum names, so readers must parse them with
	 * valueOf.
	 */
	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the per-activity file returned by getPreferences
		// that holds listIndex and the saved playback state.
		SharedPreferences prefs = this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Writes the mode onto both this screen's playlist and the service's playlist, which may be
	 * the same object after onServiceConnected adopted it, then persists the name with commit,
	 * which writes synchronously, and finally shows the optional toast. The next getShuffleMode
	 * reads the saved name first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Same pattern as setShuffleMode, except the service is told through setRepeatMode rather than
	 * by writing its playlist, and the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * One Toast is created lazily and reused, so repeated shuffle or repeat taps replace its text
	 * rather than stacking new toasts; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The same listener serves both buttons and tells them apart by its which argument;
	 * cancelListener covers dismissal by back press or outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNotLastBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * True only when the cache service is connected, the name is non-empty, and the path the
	 * service builds for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Creates the adapter the first time, with this activity in its three listener roles and the
	 * station row layout, and afterwards only swaps its playlist. The row index saved by
	 * savePlaybackState under listIndex is scrolled into view, 0 when none is saved. Pending
	 * autoplay runs only when both playlist and service exist; otherwise the flags are left for
	 * onServiceConnected to consume.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264213));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			boolean samePlaylist;
			// As in onServiceConnected, a track starts only if the service is stopped, or paused
			// on another playlist; autoPlayTrack is cleared either way.
			if (this.autoPlayTrack >= 0) {
				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// With no pending autoplay request there is nothing more to do.
				if (!this.autoPlayOnStart) {
					return;
				}
				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}
			}

			this.autoPlayOnStart = false;
		}

	}

	/**
	 * Saves the first fully visible row under listIndex, using 0 when
	 * findFirstCompletelyVisibleItemPosition returns -1 because no row is fully visible, plus the
	 * playlist's player state name and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Does nothing unless the service is playing this playlist. The title is only written when
	 * trackTitleView is null, as after onStop or playTrackAt cleared it; later title changes
	 * arrive through NOW_PLAYING_TEXT_CHANGED. Pending progress callbacks are removed before one
	 * is posted so repeated calls keep a single one-second update chain.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int offset = this.audioService.getPosition();
				if (offset != -1) {
					this.setCurrentTime(TimeFormatter.format(offset));
				} else {
					this.setCurrentTime("0:00");
				}

				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.removeCallbacks(this.progressRunnable);
					this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.setCurrentTime("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is on this playlist; in
	 * every other case the play button shows. For example, a service playing another station's
	 * list passes true here but still leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && this.isPlayingPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * statusText keeps the text even when the view is absent, so onSaveInstanceState can save it
	 * and the Stopped handler can compare against it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	private void setCurrentTime(String currentTime) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(currentTime);
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
	 * may be in milliseconds; callers pass 86400000 (one day) normally and 0 when the info dialog
	 * was open at creation. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void refreshPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.action.LOAD", null, this, Radio264213_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264213_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The playlist itself travels through the manager's static setCurrentPlaylist, set before
	 * startService, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.action.SAVE", null, this, Radio264213_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264213_playlist.json");
		Radio264213_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Builds a playlist with the asset path, the current shuffle mode, repeat OFF and this class's
	 * name as id, hands it to the manager through setCurrentPlaylist, and sends the four resource
	 * array ids so the manager expands it and then saves it. The result arrives as
	 * PLAYLIST_EXPANDED; the refresh action shows progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264213_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264213/radio_playlist_1041433_437239_264213";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio264213_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264213_track_files);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264213_track_titles);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264213_track_descriptions);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264213_track_types);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264213_playlist.json");
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.updateRefreshMenu();
	}

	/**
	 * If the menu already exists the refresh action view is expanded now; otherwise
	 * progressWhenReady is set so onCreateOptionsMenu expands it once the item exists.
	 */
	private void updateRefreshMenu() {
		boolean anim = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			anim = false;
		}

		this.progressWhenReady = anim;
	}

	/**
	 * Collapses the refresh action and clears the deferred request; called when expansion finishes
	 * or fails, and from onStop.
	 */
	private void hideRefreshMenu() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected
	 * when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Only when the service's playlist does not match this screen's current one but is
				// the same list as newPlaylist is the service's track carried across; a service on
				// an unrelated list is left untouched by the early return.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if the item there is its current
					// item; otherwise the current item is searched in the new list, first as an
					// item, then by uri. For example, with service index 4 after a reorder that
					// put another item at 4, the search finds the playing item's new position, and
					// a result of -1 leaves the new list's index unchanged.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem playlistItem = this.audioService.getCurrentItem();
						if (playlistItem != null) {
							serviceTrackIndex = newPlaylist.indexOf(playlistItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(playlistItem.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// Copying the service's state keeps the new playlist's player state in line with
				// what is actually playing before the service receives it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * On return from the background an expandable playlist is refreshed: status EXPANDED triggers
	 * a new expansion, SAVED reloads the file if it is older than one day (86400000 ms), and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio264213_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long lifetime = 86400000L;
				this.refreshPlaylistFile(lifetime);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Order matters: the control layout is inflated into the ViewStub before the buttons are
	 * looked up, the recycler is set up before any refreshList call, and saved state is restored
	 * before the playlist step reads showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio264213_activity_title);
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id it has in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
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

		// The layout must contain R.id.recycler; later code such as playTrackAt and
		// onServiceConnected uses recyclerView without a null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean showingTrackInfoDialog = false;
		if (savedInstanceState != null) {
			// Keys here must match those written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoDialog = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress also counts as a visible info dialog, so the playlist
			// request below uses a zero lifetime.
			if (this.pendingTrackItem != null) {
				showingTrackInfoDialog = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Autoplay extras are read only on a fresh start; after a configuration change
			// autoPlayTrack stays -1.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is wanted only on a fresh launch that did not come from the playback
		// notification.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// If the manager is already loading, no new request is sent; the flags are recomputed only
		// on a fresh start because saved state already restored them otherwise, and refresh
		// progress is shown while an expansion is running.
		if (!Radio264213_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264213_track_types, R.array.Radio264213_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long lifetime;
				// A day-old file is accepted normally; a zero lifetime is passed when the info
				// dialog was open or loading.
				if (!this.showingTrackInfo && !showingTrackInfoDialog) {
					lifetime = 86400000L;
				} else {
					lifetime = 0L;
				}

				this.refreshPlaylistFile(lifetime);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with the same path, shuffle, repeat and id settings that
				// expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264213/radio_playlist_1041433_437239_264213";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio264213_track_files, R.array.Radio264213_track_titles, R.array.Radio264213_track_descriptions, R.array.Radio264213_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264213_track_types, R.array.Radio264213_track_files);
			}

			if (Radio264213_PlaylistManager.isExpanding(this)) {
				this.updateRefreshMenu();
			}
		}

		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingRequested) {
			this.bindingRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running.
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls them, so every onStart after onStop registers a fresh set and none
		// is registered twice. LocalBroadcastManager delivers only broadcasts sent inside this
		// process.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Until onServiceConnected has stored the service this does nothing; the connection
		// callback refreshes again when it arrives.
		this.refreshPlaybackUi();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;

		this.playTrackAt(index);
		analyticsEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264213");
	}

	/**
	 * Each menu entry carries the action in its group id (6 info, 1 ringtone, 2 notification
	 * sound, 3 alarm, 4 share) and the track index as its item id; onContextItemSelected decodes
	 * both. For example, a long press on row 5 with sharing on adds an entry with group 4 and id
	 * 5. The ringtone entry also needs hasPhoneService, and a missing playlist or invalid index
	 * adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem audioItem = this.playlist.getItem(index);
				if(audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneEnabled && this.hasPhoneService()) {
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (this.notificationEnabled) {
					menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmEnabled) {
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled) {
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
				}

			}
		}
	}

	/**
	 * Keeps the request across the system settings screen, whose answer arrives in
	 * onActivityResult with code 50. Positive opens the write-settings page for this package.
	 * Negative, any other button, or cancelling clears the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int extra) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionExtra = extra;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Radio264213.this.pendingPermissionRequest = -1;
						Radio264213.this.pendingPermissionExtra = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						Radio264213.this.startActivityForResult(intent, 50);
						break;
					default:
						Radio264213.this.pendingPermissionRequest = -1;
						Radio264213.this.pendingPermissionExtra = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio264213.this.pendingPermissionRequest = -1;
				Radio264213.this.pendingPermissionExtra = -1;
			}
		});
	}

	/**
	 * Fills the dialog fields for a live stream. A non-empty song title from StreamInfo is
	 * appended to the playlist title after two line separators, and the status, listener counts,
	 * peak, maximum and bitrate lines form the stream section. With null info or the
	 * StreamInfo.empty() value only the playlist title is used and the stream section stays empty.
	 * Artist, album and year are blanked in every case, and the description comes from the
	 * playlist item.
	 */
	private void applyStreamInfo(AudioItem audioItem, StreamInfo info) {
		String shoutcast = "";
		if (info != null && info != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
			} else {
				this.trackInfoTitle = audioItem.title;
			}

			shoutcast = shoutcast + this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
			shoutcast = shoutcast + this.getString(R.string.metadata_current_listeners, new Object[]{ info.currentListeners, info.uniqueListeners }) + nl;
			shoutcast = shoutcast + this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + nl;
			shoutcast = shoutcast + this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + nl;
			shoutcast = shoutcast + this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
		} else {
			this.trackInfoTitle = audioItem.title;
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * The task references are cleared at once, and the dialog work is posted to handler, which was
	 * created with the activity on the main thread, so it runs there whatever thread the callback
	 * came from: close progress dialog 3, fill the fields, reset the scroll offset and show dialog
	 * 2.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo info) {
		this.trackInfoTaskRef = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio264213.this.removeDialog(3);
					Radio264213.this.applyStreamInfo(audioItem, info);
					Radio264213.this.trackInfoScrollY = 0;
					Radio264213.this.showingTrackInfo = true;
					Radio264213.this.showDialog(2);
					Radio264213.this.isNotLastBadHtml(audioItem.uri);
				}
			});
		}

	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
	 * fetch whose callbacks later close it and open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each of the five sections below follows one rule: a non-empty value shows its
			// heading, divider line and text, while an empty or null value hides all three with
			// GONE so no blank heading remains. A missing title shows track_has_no_title instead.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String infoTitle;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						infoTitle = this.trackInfoTitle;
					} else {
						infoTitle = this.getString(R.string.track_has_no_title);
					}

					titleView.setText(infoTitle);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
				} else {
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
				} else {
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
						// The saved offset is applied in a posted runnable so it runs after the
						// new text has been laid out and the content is tall enough to scroll to
						// trackInfoScrollY.
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						final ScrollView finalSV = scrollView;
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									finalSV.scrollTo(0, Radio264213.this.trackInfoScrollY);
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

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			// Chooses how to fetch info for the pending item: a live stream uses StreamInfoTask
			// unless its uri is the recorded bad one, which goes straight to the empty-info
			// dialog; an asset is opened from the app's assets for AssetInfoTask; anything else
			// goes to RemoteInfoTask. With no pending item the progress dialog is simply removed.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (this.isNotLastBadHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								Radio264213.this.showTrackInfoDialog(audioItem, info);
							}

							@Override
							public void onError(String html, int code) {
								// A stream whose server has no info is not asked again.
								if (code == -1 || code == -3) {
									Radio264213.this.lastBadHtml = html;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						this.trackInfoTaskRef = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					this.showTrackInfoDialog(audioItem, StreamInfo.empty());
					return;
				}

				this.pendingTrackItem = audioItem;
				TrackInfoListener trackListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						String title = info != null ? info.title : null;
						Radio264213.this.trackInfoTaskRef = null;
						Radio264213.this.pendingTrackItem = null;
						Radio264213.this.removeDialog(3);
						// The tag title wins when present, otherwise the playlist title is kept;
						// null info blanks album, artist and year.
						Radio264213.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						Radio264213.this.trackInfoAlbum = info != null ? info.album : "";
						Radio264213.this.trackInfoArtist = info != null ? info.artist : "";
						Radio264213.this.trackInfoYear = info != null ? info.year : "";
						Radio264213.this.trackInfoShoutcast = "";
						Radio264213.this.trackInfoDescription = audioItem.description;
						Radio264213.this.trackInfoScrollY = 0;
						Radio264213.this.showingTrackInfo = true;
						Radio264213.this.showDialog(2);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackListener);
					this.trackInfoTaskRef = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// The playlist folder, when set, prefixes the asset name: folder f and uri
						// t.mp3 open f/t.mp3, while a null or empty folder opens the uri as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// When openFd fails the task state is cleared, and the same main-thread
						// post as in showTrackInfoDialog shows the dialog without tag data.
						this.trackInfoTaskRef = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									// the asset could not be opened, so only the playlist's own details are shown
									Radio264213.this.removeDialog(3);
									Radio264213.this.applyStreamInfo(audioItem, null);
									Radio264213.this.trackInfoScrollY = 0;
									Radio264213.this.showingTrackInfo = true;
									Radio264213.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				RemoteInfoTask urlTask = new RemoteInfoTask(trackListener);
				this.trackInfoTaskRef = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}

			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio264213.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Dialog 2 inflates the info layout once and keeps it in trackInfoView, which onPrepareDialog
	 * fills and onSaveInstanceState reads the scroll offset from; OK and cancel both clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running fetch with cancel(true), which may interrupt its thread, and forgets the pending
	 * item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				LayoutInflater infl = LayoutInflater.from(this);
				this.trackInfoView = infl.inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio264213.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio264213.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio264213.this.trackInfoTaskRef != null) {
							Radio264213.this.trackInfoTaskRef.cancel(true);
							Radio264213.this.trackInfoTaskRef = null;
							Radio264213.this.pendingTrackItem = null;
							Radio264213.this.removeDialog(3);
						}

					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The scroll offset is read from the live view and written only while the dialog is showing;
	 * otherwise nothing is stored under TrackInfoScrollY and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Share is pinned to the action bar with its icon when shareActionVisible is set, otherwise
	 * removed. The refresh item is kept only when needRefresh, and if an expansion started before
	 * the menu existed its progress view is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(this.shareActionVisible) {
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

		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.updateRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean baseVisible = super.onPrepareOptionsMenu(menu);
		return baseVisible;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The item id is the track index and the group id the action, as set up in
	 * onCreateItemContextMenu. Id -1 and unknown groups go to the base class; every listed group
	 * that breaks out of the switch still returns true, so it counts as handled even when nothing
	 * was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if(index != -1) {
			int itemGroup = item.getGroupId();
			Intent intent = null;
			switch(itemGroup) {
				case 1:
					if (this.ringtoneEnabled) {
						// Setting a sound needs system-settings write access first, asked through
						// requestWriteSettings and resumed in onActivityResult, then storage
						// permission in requestStorageThenSetRingtone.
						if (this.canWriteSettings()) {
							this.requestStorageThenSetRingtone(1, index);
						} else {
							this.requestWriteSettings(1, index);
						}

						return true;
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageThenSetRingtone(2, index);
						} else {
							this.requestWriteSettings(2, index);
						}

						return true;
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestStorageThenSetRingtone(3, index);
						} else {
							this.requestWriteSettings(3, index);
						}

						return true;
					}
					break;
				case 4:
					if (this.shareEnabled) {
						if (this.playlist != null) {
							// Share text comes from buildTrackDescription, with the station name
							// as fallback.
							AudioItem message = this.playlist.getItem(index);
							if (message != null) {
								String messageText = this.buildTrackDescription(message);
								if (messageText.length() == 0) {
									messageText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.fallbackResId)});
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", messageText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();
							// The item is parked in pendingTrackItem before showDialog(3) because
							// onPrepareDialog reads it to start the fetch.
							this.pendingTrackItem = audioItem;
							this.showDialog(3);
						}
					}

					return true;
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						// Download-and-play applies only to downloadable items that are not live
						// streams. A PLAY PendingIntent for AudioService, carrying the track
						// index, player type, playlist id, manager prefix, title and a
						// PendingIntent for the manager's load intent, goes to the cache service,
						// or into a DOWNLOAD intent when the cache service is not connected.
						// Separate request codes from RequestCodes.next keep the two
						// PendingIntents distinct.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264213_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Radio264213_PlaylistManager.createLoadIntent(this, "Radio264213_playlist.json");
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
									intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(intent);
								}

								analyticsEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio264213");
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(audioItem.uri);
							} else {
								// Without a connected cache service the request is sent as a
								// DOWNLOAD intent with autoplay off.
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
								this.startService(intent);
							}

							return true;
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					this.playTrackAt(index);
					analyticsEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264213");
					return true;
				case 16:
					if (this.audioService != null && this.playlist != null) {
						// Pause and stop act only on the row that is the current track of the
						// playlist the service is playing; otherwise the group breaks out and
						// still returns true.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
							return true;
						}
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean processed = false;
						// Resetting progress: if the row is playing now, playback is stopped first
						// and its stored progress set to 0; otherwise only the progress is reset,
						// which needs the cache service. Rows are redrawn afterwards.
						boolean lastResult = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if (lastResult) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
							}
							processed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
							processed = true;
						}

						if (processed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

							return true;
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								// Deletes the item's cached file through the bound cache service,
								// or through a DELETE intent when it is not connected.
								this.audioCacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}

							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * custom true means the item was handled here, false passes it to the base class. The shuffle
	 * items set custom false after changing the mode, so the base class sees them too, and repeat
	 * items return to the base class when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean custom;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				custom = true;
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264213");
				custom = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					custom = true;
					break;
				}
				custom = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					custom = true;
					break;
				}
				custom = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					custom = true;
					break;
				}
				custom = false;
				break;
			case R.id.share: {
				String message = "";
				String trackTitle;
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// and appends a remote item's uri; when the service has no track it describes the
				// playlist's current item; if the text is still empty it names the station.
				if (this.audioService != null && this.audioService.hasTrack()) {
					trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, new Object[]{trackTitle});
					}

					AudioItem streamItem = this.audioService.getCurrentItem();
					if (streamItem != null && streamItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}

						message = message + streamItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = this.buildTrackDescription(this.playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.fallbackResId)});
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(intent);
				custom = true;
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				custom = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				custom = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				custom = true;
				break;
			default:
				custom = false;
				break;
		}

		if (!custom) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * navBarColor -1 means no swatch for the controls bar, which then keeps its background; the
	 * second color goes to applyThemeColors, where -1 selects the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int navBarColor, int toolbarColor) {
		if (navBarColor != -1) {
			this.toolbarColor = navBarColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(toolbarColor);
	}

	/**
	 * themeColor becomes the given color, or with -1 the toolbar theme's text color, staying
	 * unchanged when no toolbar theme is set; themeAltColor is the theme accent with themeColor as
	 * default. Play, pause and stop icons are tinted with SRC_IN and the title and time texts are
	 * colored with themeColor.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.themeColor = toolbarColor;
		}

		this.themeAltColor = this.themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.themeAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
		}

		ImageView playImage = (ImageView)this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)this.findViewById(R.id.pause);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.themeColor);
		}

		titleTextView = (TextView)this.findViewById(R.id.time_current);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.themeColor);
		}

		playImage = (ImageView)this.findViewById(R.id.stop);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause so refreshList can scroll
		// back when the screen is rebuilt.
		this.savePlaybackState();

		this.retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Tears down what onStart set up: the service is unbound and both flags reset so the next
	 * onStart binds again, the three receivers are unregistered and nulled so they are registered
	 * anew, pending progress updates are removed, and view references are cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving one.
		if (this.playlistExpandable && !Radio264213_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		// A running cache-status task is cancelled; its loop checks isCancelled before each row.
		if (this.prepareTask != null) {
			this.prepareTask.cancel(true);
			this.prepareTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindingRequested = false;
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
		this.blinkHandler.stop();

		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressRunnable);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressRunnable);
		}

		// Clearing trackTitleView makes the next refreshPlaybackUi write the service's current
		// title again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshMenu();
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled before the activity goes away, and the service
		// reference is dropped.
		if (this.trackInfoTaskRef != null) {
			this.trackInfoTaskRef.cancel(true);
			this.trackInfoTaskRef = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Second step of setting a sound. The request is recorded first. Without storage permission, a
	 * rationale dialog is shown when the system asks for one, and its OK requests the permission
	 * with the recorded code; otherwise the permission is requested directly. Either way the
	 * answer arrives in onRequestPermissionsResult with the same code 1, 2 or 3. With permission
	 * already granted, the sound is set at once and the request cleared.
	 */
	private void requestStorageThenSetRingtone(final int requestCode, final int extra) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionExtra = extra;
		// Any result other than PERMISSION_GRANTED means storage access is still missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Radio264213.this.pendingPermissionRequest = -1;
								Radio264213.this.pendingPermissionExtra = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio264213.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264213.this.pendingPermissionRequest);
								break;
							default:
								Radio264213.this.pendingPermissionRequest = -1;
								Radio264213.this.pendingPermissionExtra = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio264213.this.pendingPermissionRequest = -1;
						Radio264213.this.pendingPermissionExtra = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch(requestCode) {
				case 1:
					this.setRingtoneFromTrack(extra, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneFromTrack(extra, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneFromTrack(extra, RingtoneManager.TYPE_ALARM);
			}

			this.pendingPermissionRequest = -1;
			this.pendingPermissionExtra = -1;
		}

	}

	/**
	 * Code 50 is the return from the write-settings screen opened by requestWriteSettings. If
	 * writing is now allowed and a request is pending, the flow continues to the storage step; if
	 * writing is still refused, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionExtra != -1) {
					this.requestStorageThenSetRingtone(this.pendingPermissionRequest, this.pendingPermissionExtra);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionExtra = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 map to the ringtone, notification and alarm types; an empty grantResults array,
	 * as for an interrupted prompt, or a denial does nothing. The pending request is cleared after
	 * every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromTrack(this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(nameResId);
	}

	/**
	 * Checks in order that external storage is mounted, the playlist exists, the index is valid
	 * and the item is not a live stream. The plain ringtone type also needs hasPhoneService, while
	 * notification and alarm sounds do not. The work itself is done by SetRingtoneService, which
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Play hands the service this playlist and asks it to play the playlist's current index, or 0
	 * without a playlist; before the service is bound the tap does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch(view.getId()) {
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 3;
					}

					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						this.startService(intent);
						analyticsEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio264213");
						return;
					}
					return;
				case R.id.pause:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return;
					}
					return;
				case R.id.stop:
					if (this.audioService != null) {
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return;
					}
					return;
				// Previous and next go through the service when it is playing this playlist;
				// otherwise only the local selection moves and the rows are redrawn, so nothing
				// starts playing.
				case R.id.prev:
					if (this.isPlayingPlaylist()) {
						Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				case R.id.next:
					if (this.isPlayingPlaylist()) {
						Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode,
					// so the saved preference decides the current state.
					Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
					}
					return;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
					// each step; a missing playlist or mode counts as OFF.
					Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
					}
			}
		}

	}

	/**
	 * Selects the index on the playlist, then looks the item up through the adapter; with no
	 * adapter, no item at that index or no service reference, nothing is sent. Otherwise the
	 * service gets this playlist and a PLAY intent for the index, the same intent is used to bind
	 * again when the connection was lost, and the title view is cleared so the next
	 * refreshPlaybackUi writes the new title.
	 */
	private void playTrackAt(int track) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(track);
		}

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", track);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindingRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receiver to handle messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives audio service notifications.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// playback started elsewhere does not change these controls. POSITION_CHANGED updates
			// seek bar and time, STATE_CHANGED updates controls per state and redraws rows,
			// NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its message as the title, and
			// TRACK_CHANGED changes nothing.
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
					int playerTypeInt = intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for an unknown name.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
						// Stopped resets seek bar and time to zero, shows play, stops blinking
						// with the time left visible, and blanks the title unless it already shows
						// no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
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
							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows play and starts the time blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// An empty text becomes no_track. A non-empty text arriving while the
						// service is stopped, when the title shows something other than no_track,
						// is replaced with an empty string.
						String newText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
						if (newText == null || newText.length() == 0) {
							newText = getString(R.string.no_track);
						} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
						setTrackTitle(newText);
					} else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
							&& "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver to handle messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver to handle messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives notifications about whether a ringtone was set or not.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver to handle messages from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives notifications about the playlist manager service loading, saving and expanding
		 * playlists.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both replace the playlist, keep the repeat mode of the old one (OFF
			// if none) and the shuffle mode and resync the service. Only LOADED saves again, since the expand request
			// already asks for a save. NOT_LOADED falls back to expanding from resources.
			String action = intent.getAction();
			boolean wasPlayingPlaylist, isPlayingOldPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			if ("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The old playlist counts as playing also when the service has no playlist at all;
				// then the new list is handed to the service after syncServicePlaylist.
				wasPlayingPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlayingPlaylist = true;
				}
				repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = Radio264213.this.getShuffleMode();
				newPlaylist = Radio264213_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Blinking resumes if the service is paused on the new list, as in
					// onServiceConnected.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused &&
						blinkHandler != null) {
						blinkHandler.start();
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlayingOldPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlayingOldPlaylist = true;
				}
				repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = Radio264213.this.getShuffleMode();
				newPlaylist = Radio264213_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlayingOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
			} else if (!"com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalroren.radio.al.alam.Radio264213.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string must be a PlaylistStatus name or valueOf throws; only
				// ERROR_EXPANDING changes anything, ending the refresh progress.
				String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings each playlist row's cache status in line with the files on disk
	 * and with the service's playback. outerActivity is a plain field and must be set before
	 * execute. The Boolean result tells onPostExecute whether any status changed, and rows are
	 * redrawn only then and only when the task was not cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio264213 outerActivity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && outerActivity.recyclerView != null) {
				RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = outerActivity.playlist;
			boolean changed = false;
			if (playlist != null && outerActivity.audioCacheService != null) {
				boolean online = NetworkState.isDownloadAllowed();
				boolean wifiOnly = NetworkState.isWifi();
				if (outerActivity.audioService != null) {
					boolean playing = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
					AudioItem currentAudio = playing ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = outerActivity.playlist.size();
					changed = false;
					for (int i = 0; i < numItems && !this.isCancelled(); i++) {
						AudioItem audioItem = outerActivity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentAudio);
							// Per row: a cached flag is cleared when downloads are not allowed or
							// its file is absent; a DOWNLOADED row not flagged cached is flagged
							// when allowed and its file exists, else reset to NONE. On Wi-Fi a
							// QUEUED downloadable row is queued again, and a PLAYING or STREAMING
							// row that is not the service's current track goes to STOPPED.
							if (outerActivity.audioCacheService.isAvailable(audioUri)) {
								CacheItem cacheItem = outerActivity.audioCacheService.getItem(audioUri);
								if (cacheItem.cached) {
									if (!(online && outerActivity.isCachedFilePresent(cacheItem.fileName))) {
										outerActivity.audioCacheService.markCached(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (online && outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										outerActivity.audioCacheService.markCached(audioUri, true);
									} else {
										outerActivity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (wifiOnly && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										outerActivity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
									outerActivity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row the service is on gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state continue leaves it as it
							// is.
							if (playing && current) {
								CacheItem.CacheState playState;
								if (outerActivity.audioService.isPlaying()) {
									if (outerActivity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!outerActivity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								outerActivity.audioCacheService.setItemStatus(audioUri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached-file checks run, and no row is treated as
					// current.
					int numItems = outerActivity.playlist.size();
					changed = false;
					for (int i = 0; i < numItems && !this.isCancelled(); i++) {
						AudioItem audioItem = outerActivity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (outerActivity.audioCacheService.isAvailable(audioUri)) {
								CacheItem cacheItem = outerActivity.audioCacheService.getItem(audioUri);
								if (cacheItem.cached) {
									if (online && outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									outerActivity.audioCacheService.markCached(audioUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (online && outerActivity.isCachedFilePresent(cacheItem.fileName)) {
										outerActivity.audioCacheService.markCached(audioUri, true);
									} else {
										outerActivity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (outerActivity.playlist != null) {
				AudioCacheService service = outerActivity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
