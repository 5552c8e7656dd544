/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and keeps
 * it in step with a bound AudioService that does the playback. The playlist is either built
 * straight from resource arrays or loaded and expanded by Radio264984_PlaylistManager. That
 * manager is started with LOAD, EXPAND and SAVE intents and answers with local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns the service's state, position and
 * text broadcasts into control updates, but only while the service plays this screen's playlist.
 * onStart binds the service and registers the receivers; onStop may save the playlist, then
 * unbinds and unregisters. Context-menu items set ringtones after permission checks, share text,
 * show track info and drive downloads.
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the play, pause and stop buttons wired in onCreate. It is
 * also passed to every AudioListAdapter created in refreshAdapter, both as its item-click listener
 * and as its context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Radio264984 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR, and unregistered in onStop. Each action is handled in its own
	 * branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped when the service is unbound or is playing a different
			// playlist. Without this gate, playback started from another list would move this
			// screen's buttons, time and title.
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra(
						"com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlaybackState constant exactly. A
				// missing or unknown name throws instead of falling through to the default case.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				// The blink timer may have left the time label invisible halfway through a blink.
				// Stopping it and forcing the label visible leaves a steady clock while audio
				// plays.
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					if ((ticker != null) && (currentTimeView != null)) {
						ticker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// A track is being prepared, so the title comes from the service, and the seek bar
				// and time restart at zero before any position broadcast for the new track
				// arrives.
				case Preparing:
					if (audioService != null) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					updatePlayButtons(true);
					if ((ticker != null) && (currentTimeView != null)) {
						ticker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Pausing starts the blink timer, whose runnable toggles the time label's
				// visibility on each tick. The Playing, Preparing and Stopped branches stop it
				// again.
				case Paused:
					updatePlayButtons(false);
					if (ticker != null) {
						ticker.start();
					}
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here; the bar may still be
					// absent from the inflated layout.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					if ((ticker != null) && (currentTimeView != null)) {
						ticker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The "no track" message is kept as it is, and any other title is blanked once
					// playback stops. The NOW_PLAYING_TEXT_CHANGED branch applies the same rule.
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so per-row playing markers follow the
				// service. recyclerView is assumed to have been set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek position feeds both the bar's progress and TimeFormatter. The two branches
			// differ only in whether the bar exists, so the time label updates even without a seek
			// bar.
			if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTime);
				} else {
					int seekPosition = intent.getIntExtra(
							"com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTime);
				}
				return;
			}
			if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the "no track" string. Non-empty text is blanked
				// while the service is stopped, unless the title already shows "no track". For
				// example, a late title broadcast that arrives after Stopped leaves an empty title
				// rather than the old song name.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getState() == PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else {
				// TRACK_CHANGED passes the filter but changes nothing here.
				if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
					return;
				}
				if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the current title as it was.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING stops the refresh
	 * spinner. SAVED needs no UI change.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean handToService;

				// At this point playlist still means the field, because the local variable of the
				// same name is declared further down. The service gets the new list directly only
				// if it had no playlist or was playing the list this screen showed until now; a
				// service busy with another playlist is left alone.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean serviceMatches;

					if ((servicePlaylist == null)
							|| servicePlaylist.isSamePlaylist(playlist)) {
						serviceMatches = true;
					} else {
						serviceMatches = false;
					}
					handToService = serviceMatches;
				} else {
					handToService = false;
				}
				// Repeat is kept from the list shown until now, OFF if none. Shuffle comes from
				// getPlaylistMode.
				RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffle = getPlaylistMode();

				// This local shadows the field, which is why the assignments below go through
				// Radio264984.this. The shuffle and repeat values captured above are copied onto
				// whatever list the manager produced.
				Playlist playlist = Radio264984_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Radio264984.this.playlist = playlist;
					Radio264984.this.playlist.repeatMode = repeat;
					Radio264984.this.playlist.shuffleMode = shuffle;
					// setPlaylistFromManager syncs the current index and player state with the
					// service and hands the list over. Then the adapter is repointed, and the list
					// is written back to Radio264984_playlist.json with the new modes.
					setPlaylistFromManager(Radio264984.this.playlist);
					refreshAdapter();
					savePlaylist();
					if (handToService) {
						// handToService can only be true when audioService was non-null above, so no null
						// check is needed here.
						audioService
								.setPlaylist(Radio264984.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// When the service is paused on the list just installed, the time label
					// resumes blinking, as it does after Playing/Paused broadcasts.
					if ((audioService != null) && isPlayingCurrent()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (ticker != null) {
								ticker.start();
							}
						}
					}
				}
			} else {
				if ("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					// No stored playlist was usable, so the list is rebuilt from resources.
					// expandPlaylist also shows the refresh spinner.
					expandPlaylist();
					return;
				}
				if ("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					// Same installation as for PLAYLIST_LOADED, with the same field-versus-local
					// shadowing. There is no savePlaylist call here, because expandPlaylist asks
					// the manager to save after expanding. The spinner is then hidden whether or
					// not a playlist came back.
					boolean handToService;

					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean serviceMatches;

						if ((servicePlaylist == null)
								|| servicePlaylist.isSamePlaylist(playlist)) {
							serviceMatches = true;
						} else {
							serviceMatches = false;
						}
						handToService = serviceMatches;
					} else {
						handToService = false;
					}
					RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
					ShuffleMode shuffle = getPlaylistMode();

					Playlist playlist = Radio264984_PlaylistManager
							.getCurrentPlaylist();
					if (playlist != null) {
						Radio264984.this.playlist = playlist;
						Radio264984.this.playlist.repeatMode = repeat;
						Radio264984.this.playlist.shuffleMode = shuffle;
						setPlaylistFromManager(Radio264984.this.playlist);
						refreshAdapter();
						if (handToService) {
							audioService.setPlaylist(Radio264984.this.playlist);
							audioService.playerType = 3;
						}
					}
					hideRefreshMenu();
					return;
				}
				// PLAYLIST_SAVED and unknown actions fall through with no effect. For ERROR,
				// action is reused to hold the STATUS extra, which must name a PlaylistStatus
				// constant for valueOf.
				if (!"com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					if ("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.ERROR".equals(action)) {
						action = intent
								.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
						if (action != null) {
							PlaylistStatus status = PlaylistStatus.valueOf(action);
							switch (status) {
							case ERROR_LOADING:
							case ERROR_SAVING:
								return;

							// ERROR_EXPANDING is the one status with a visible effect: it
							// collapses the refresh action view that expandPlaylist expanded.
							case ERROR_EXPANDING:
								hideRefreshMenu();
								return;
							default:
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 * Receiving either one changes no state or UI in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with what is on disk and with
	 * the service's playback state, off the UI thread. The Boolean result tells onPostExecute
	 * whether any record changed. activity must be assigned before execute, because the
	 * constructor leaves it null and doInBackground dereferences it.
	 */
	final class PlaybackCacheTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if ((list != null) && (activity.audioCacheService != null)) {
				// Wi-Fi and download permission are read once per run, so every item in one pass
				// is judged against the same network state.
				boolean wifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// samePlaylist tells whether the service plays this very playlist. currentItem falls back
					// to AudioItem.empty() so the isSameAs calls below always get an item to
					// compare.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled so that onStop's cancel(true) ends a long pass
					// early. Null items are skipped.
					for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(fileName)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(fileName);
							// A record marked cached is unmarked unless Wi-Fi is up and its file
							// exists. For example, a cached item checked while on mobile data is
							// set uncached and counted as a change.
							if (cacheItem.cached) {
								if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.markCached(fileName,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.markCached(fileName,
											true);
								} else {
									activity.audioCacheService.setItemStatus(fileName,
											CacheState.NONE);
								}
								changed = true;
							}
							// QUEUED items are queued with the cache service again when downloads
							// are allowed, but live streams and non-downloadable items are left
							// alone. A PLAYING or STREAMING marker on any item other than the
							// service's current one is turned into STOPPED.
							CacheState state = cacheItem.state;
							if (downloadAllowed
									&& (state == CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (((state == CacheState.PLAYING)
									|| (state == CacheState.STREAMING))
									&& (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(fileName,
										CacheState.STOPPED);
								changed = true;
							}
						}
						// Items that are not the service's current track of this same playlist get
						// no live status.
						if (!samePlaylist || !isCurrent) {
							continue;
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while audio runs, PAUSED when paused. A stopped service leaves the
						// record untouched.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(fileName,
										CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(fileName,
										CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(fileName,
									CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without a bound audio service, only the cache-file checks run, and no
					// playing or paused statuses are written.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String path = audioItem.uri;
						if (activity.audioCacheService.containsItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.cached) {
								if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.markCached(path, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.markCached(path, true);
								} else {
									activity.audioCacheService.setItemStatus(path,
											CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			// The list is redrawn only when the pass finished uncancelled and changed at least one
			// record.
			Boolean result = (Boolean) taskResult;
			if (!isCancelled() && result
					&& (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Radio264984 activity;

		PlaybackCacheTask() {
		}
	}

	private static boolean initialized;
	private static AndromoActivity.ParentChecker helper;

	static {
		initialized = true;
		// helper backs isParentReachable.
		helper = new AndromoActivity.ParentChecker();
	}

	/**
	 * Builds "radio_event" by lowercasing "Radio" and appending "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item inside the listening_to string. The title is followed by
	 * the non-empty album, artist and year in parentheses, separated by commas. For example, title
	 * "Song", artist "B" and year "1999" give "Song (B, 1999)", and a title with only a year gives
	 * "Song (1999)". A remote item also gets a space and its uri appended.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			// Without a title, the uri stands in for it, or an empty string if the uri is empty
			// too. No album, artist, year or extra uri is added in that case.
			if ((title == null) || (title.length() <= 0)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				StringBuilder builder;
				String description;

				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				if (hasAlbum || hasArtist || hasYear) {
					description = (new StringBuilder()).append(title).append(" (")
							.toString();
					if (hasAlbum) {
						description = (new StringBuilder()).append(description).append(album)
								.toString();
						if (hasArtist) {
							builder = new StringBuilder();
							description = builder.append(description).append(", ").append(artist)
									.toString();
						}
						if (hasYear) {
							builder = new StringBuilder();
							description = builder.append(description).append(", ").append(year)
									.toString();
						}
					} else if (hasArtist) {
						description = (new StringBuilder()).append(description).append(artist)
								.toString();
						if (hasYear) {
							builder = new StringBuilder();
							description = builder.append(description).append(", ").append(year)
									.toString();
						}
					} else if (hasYear) {
						builder = new StringBuilder();
						description = builder.append(description).append(year).toString();
					}
					description = (new StringBuilder()).append(description).append(")")
							.toString();
				} else {
					description = title;
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description = (new StringBuilder()).append(description).append(" ")
								.toString();
					}
					description = (new StringBuilder()).append(description)
							.append(item.uri).toString();
				}
				title = description;
			}
			text = title;
		}

		return getString(R.string.listening_to, new Object[] { text });
	}

	/**
	 * Resolves the name through the cache service's getFilePath and checks the disk. It answers
	 * false when the cache service is unbound or the name is null or empty, rather than probing a
	 * meaningless path.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than the one last recorded as failing. Before a stream-info
	 * lookup, this lets a uri that just failed skip the network and show the dialog with empty
	 * info.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True when the bound service's playlist is the same playlist this screen shows. Receivers,
	 * button states and prev/next routing all depend on this test.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private int rotation;

	/**
	 * The intent carries only the file name, so the playlist itself is handed to the manager
	 * through its static setter just before the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264984.PlaylistManager.action.SAVE",
				null, this, Radio264984_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264984_playlist.json");
		Radio264984_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen,
			// for example a single tall row. That is stored as 0. refreshAdapter scrolls back to
			// listIndex.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// Along with the scroll position, the player state name and current index are
					// saved into this activity's own preferences, which are a separate file from
					// getPrefs.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The label is looked up lazily because these calls can come from broadcasts before the view
	 * is cached; the label may also be absent.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private PlayerType playerType;
	private Toast toast;
	private int tintColor;

	/**
	 * Aligns a playlist from the manager with the service before handing it over. A service with
	 * no playlist simply receives the list. If the service still plays the activity's current
	 * list, the player state is copied across. If it plays another copy of the new list, the
	 * current index is rebuilt; any other service playlist causes a return with nothing handed
	 * over.
	 */
	private void setPlaylistFromManager(Playlist list) {
		if ((audioService == null) || (list == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.isSamePlaylist(list)) {
					return;
				}
				// The service's own index is trusted only when its item is the service's current
				// item. Otherwise the current item is searched in the new list, first by item,
				// then by uri. For example, if the service reports index 4 but its current item
				// sits at index 2 in the new list, the list's index becomes 2.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1)
						|| !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = list.indexOf(currentItem);
						if (index == -1) {
							index = list.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);
				}
			}
			// The new list takes over the service's player state, which saveListPosition later
			// stores as playerState.
			list.playerState = audioService.getState();
		}
		audioService.setPlaylist(list);
		audioService.playerType = 3;
	}

	/**
	 * Applies the repeat mode to the service and to the shown playlist, persists it as REPEAT_MODE
	 * in the shared preferences file, and toasts the message when there is one. Menu callers pass
	 * null to skip the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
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
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private ImageButton pauseButton;

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, and that the item is not a live stream. Each failure shows its own toast. Types 1,
	 * 2 and 4 are the ones getRingtoneTypeName names as ringtone, notification sound and alarm
	 * sound.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		String storageState;
		AudioItem audioItem;

		storageState = Environment.getExternalStorageState();
		if (!"mounted".equals(storageState)) {
			Toast toast = Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		audioItem = null;
		if (playlist == null) {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem != null) {
			boolean isLiveStream;
			if (audioItem.type.isLiveStream()) {
				isLiveStream = true;
			} else {
				isLiveStream = false;
			}
			if (isLiveStream) {
				Toast toast = Toast
						.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { getRingtoneTypeName(ringtoneType) }),
								Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			// Setting the phone ringtone (type 1) needs a telephony radio. Notification and alarm
			// sounds go ahead on any device. The item, the playlist folder and the type are passed
			// to SetRingtoneService.
			if (hasTelephony() || (ringtoneType != 1)) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
				return;
			}
			Toast toast = Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Records the request so it can be resumed after the permission answer. Request codes 1, 2 and
	 * 3 become ringtone types 1, 2 and 4. Without storage permission it either explains first
	 * through a confirm dialog or asks directly. With the permission already granted, it sets the
	 * sound at once and clears the pending pair.
	 */
	private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								// Any other choice abandons the request.
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read back here, so the system
									// permission request reuses the code given to this method, and
									// onRequestPermissionsResult maps it to the ringtone type.
									ActivityCompat
											.requestPermissions(
													Radio264984.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								requestCode);
			}
			return;
		}
		// Codes outside 1 to 3 set nothing, but they still clear the pending pair.
		switch (requestCode) {
		case 1:
			setRingtoneFromTrack(trackIndex, 1);
			break;
		case 2:
			setRingtoneFromTrack(trackIndex, 2);
			break;
		case 3:
			setRingtoneFromTrack(trackIndex, 4);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		return;
	}

	/**
	 * Blinks the time label while paused. It is started by Paused broadcasts, stopped by the other
	 * states, and stopped in onStop.
	 */
	private BlinkTimer ticker;
	/**
	 * Refreshes the seek bar and time once a second. It reposts itself for as long as the service
	 * reports playing.
	 */
	private Runnable progressRunnable;

	/**
	 * Writes the mode onto both the shown playlist and the service's playlist, which can be two
	 * different objects. It is then persisted under PLAYLIST_MODE, which getPlaylistMode reads
	 * before any playlist's own mode.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		SharedPreferences prefs;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private ImageButton playButton;

	private int textColor;

	/**
	 * Remembers that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu applies it once the item is found. It is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Set while the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	private View trackInfoView;

	/**
	 * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
	 * handlers clear it, and it is saved so a recreated activity knows about the open dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the refresh item stays in the options menu. It is true for playlists that can be
	 * expanded.
	 */
	private boolean needRefresh;

	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched behind the progress dialog. It is saved as
	 * GettingTrackInfo so a recreated activity can restart the lookup, and it is cleared once info
	 * or an error arrives.
	 */
	AudioItem pendingItem;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private boolean playlistExpandable;

	private int toolbarColor;

	/**
	 * Set on a fresh launch that did not come from a notification. Track 0 is then played once the
	 * playlist and the service are both ready, whichever comes last.
	 */
	private boolean autoPlayPending;

	private ImageButton stopButton;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Receivers
	 * compare it with the "no track" string, and it is saved and restored across recreation.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private boolean serviceBound;

	private boolean cacheBound;

	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when results arrive.
	 */
	TrackInfoTask infoTaskRunner;

	/**
	 * Uri whose stream-info lookup last reported no info. It is saved as LastBad7Html and checked
	 * through isNewHtml.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private TextView trackTitleView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * Set when bindService is called, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound. onStop clears both.
	 */
	private boolean bindRequested;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no ringtone request is waiting for a permission answer. Every answer or cancel path
	 * resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Cache reconciliation task, cancelled in onStop.
	 */
	private Radio264984.PlaybackCacheTask infoTask;
	private TrackInfoLoader pendingCacheInfo;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareVisible;
	/**
	 * Passed to StationNames.getName when share text has nothing better.
	 */
	int stationId = -1;

	/**
	 * Current blink phase, flipped on every ticker run.
	 */
	private boolean tickerOn;

	private final Handler handler;

	/**
	 * Track requested by the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once by refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

	public Radio264984() {
		playerType = PlayerType.STREAM;
		toast = null;
		textColor = -536870913;
		tintColor = -536870913;
		handler = new Handler();
		serviceBound = false;
		bindRequested = false;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareVisible = true;
		tickerOn = false;
		rotation = -1;
		autoPlayTrack = -1;

		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder must be a ServiceBinder, or the cast throws. The service is taken
				// from its serviceReference. Connecting refreshes the controls and resumes the
				// blink when the service is paused on this list.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				updateNowPlaying();
				if (audioService != null) {
					if (isPlayingCurrent()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (ticker != null) {
								ticker.start();
							}
						}
					}
				}
				if (playlist != null) {
					if (audioService != null) {

						Playlist acPlaylist = audioService.getPlaylist();
						// A service with no tracks is given this playlist without auto-play. A
						// service already on the same playlist keeps its own instance, and the
						// activity and adapter adopt it, so the current index and state are shared
						// instead of copied. A service on a different playlist is left alone.
						if (acPlaylist == null || acPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						} else {
							boolean merged = playlist.isSamePlaylist(acPlaylist);
							if (merged) {
								playlist = acPlaylist;
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								AudioListAdapter adapter = (AudioListAdapter) recyclerView
										.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(acPlaylist);
								}
							}
						}
						// Auto-play is triggered here only when the service connects after the
						// playlist already exists. refreshAdapter covers the opposite order, and as
						// there, playback starts only when the service is stopped, or paused on a
						// different playlist. Each request is cleared after use so it fires once.
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (autoPlayTrack >= 0) {
							if (audioService.isStopped() || audioService.isPaused() && !sameList) {
								playTrack(autoPlayTrack);
							}
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							if (audioService.isStopped() || audioService.isPaused() && !sameList) {
								playTrack(0);
							}
							autoPlayPending = false;
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				// On each connection the cache service is pointed at audio_cache.dat, and then
				// asked to load this activity's Radio264984_cache.dat.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.requestLoad("Radio264984_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Lookups that were waiting on the cache service are dropped with it.
				pendingCacheInfo = null;
			}
		};

		// Blinks the current time while playback is paused
		ticker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					int vis;
					// Each run shows the label if tickerOn is set, hides it otherwise, and flips
					// the flag, so successive runs alternate between visible and hidden.
					if (tickerOn) {
						vis = View.VISIBLE;
					} else {
						vis = View.INVISIBLE;
					}
					currentTimeView.setVisibility(vis);
					tickerOn = !tickerOn;
				}
			}
		});

		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				// A position of -1 from the service means there is none, and the label then reads
				// 0:00. Rescheduling goes through whichever view is available and stops once the
				// service is no longer playing, so a pause ends the chain.
				if (audioService != null) {
					if (seekBar != null) {
						int msecs = audioService.getPosition();
						if (msecs != -1) {
							seekBar.setProgress(msecs);
							String time = TimeFormatter.format(msecs);
							setCurrentTime(time);
						} else {
							int progress = msecs;
							seekBar.setProgress(progress);
							String time = "0:00";
							setCurrentTime(time);
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					} else {
						int msecs = audioService.getPosition();
						if (msecs != -1) {
							String time = TimeFormatter.format(msecs);
							setCurrentTime(time);
						} else {
							String time = "0:00";
							setCurrentTime(time);
						}

						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned. From
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Builds an empty playlist shell with this screen's path, id, automatic source, the saved
	 * shuffle mode and repeat OFF. It hands the shell to the manager through the static setter and
	 * asks it to fill the shell from the four resource arrays. The manager saves the result to
	 * Radio264984_playlist.json after expanding and answers with PLAYLIST_EXPANDED or ERROR. The
	 * refresh spinner runs in the meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264984.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio264984_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264984/radio_playlist_1041433_437239_264984";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio264984_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264984_track_files);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264984_track_titles);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264984_track_descriptions);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264984_track_types);
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264984_playlist.json");
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * The mode saved under PLAYLIST_MODE in the preferences, else the playlist's or the service's.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws when the saved name is not a ShuffleMode constant. A missing key falls
		// through to the playlist's mode, then the service's, then SEQUENTIAL.
		mode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Shuffle and repeat modes live in this named file. The list position uses getPreferences,
	 * which is a separate file per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Values other than 1, 2 and 4 throw. setRingtoneFromTrack receives 1, 2 or 4 from every
	 * caller in this class.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException((new StringBuilder())
					.append("Invalid type: ").append(ringtoneType).toString());
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		}
		return typeName;
	}

	/**
	 * Collapses the refresh action view and drops any deferred request, so a later
	 * onCreateOptionsMenu does not restart the spinner.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup, so the saved and compared text stays right
		// even while the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use, or repoints the existing one, and scrolls back to the
	 * saved listIndex. Any pending auto-play is then started. If the service is not bound yet,
	 * onServiceConnected starts it later.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio264984));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null) {
			// Play starts only when the service is stopped, or paused on a different playlist. For
			// example, with AutoPlayTrack 3 and a stopped service, track 3 plays. With the service
			// paused on this same list, nothing plays, but the request is still cleared.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264984_activity_title);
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
	 * The names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio. A missing TelephonyManager is
	 * treated as having one.
	 */
	private boolean hasTelephony() {
		// getSystemService("phone") is the TELEPHONY_SERVICE lookup.
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no stored list it
	 * can use. Callers pass 86400000 ms, which is 24 hours, or 0 while a track-info dialog is
	 * being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.dalroren.radio.al.alam.Radio264984.PlaylistManager.action.LOAD",
				null, this, Radio264984_PlaylistManager.class);
		intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
				"Radio264984_playlist.json");
		intent.putExtra(
				"com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Sets the index on the playlist first so that the adapter and the service see the same
	 * current track. Nothing is started when there is no adapter item at that index or the service
	 * is unbound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter
				.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
						trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes the next updateNowPlaying fetch the title
				// from the service, because it sets the title only when that view is null.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// The play intent doubles as the bind intent when the connection was lost, so
					// binding resumes as soon as playback is requested.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Refreshes the title, time and play/pause buttons when the service plays this screen's list,
	 * and restarts the once-a-second progress chain while it plays.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingCurrent()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int msecs = audioService.getPosition();
					String zeroTime = "0:00";

					if (msecs != -1) {
						String time = TimeFormatter.format(msecs);
						setCurrentTime(time);
					} else {
						setCurrentTime(zeroTime);
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// The old post is removed before posting again, so repeated calls do
							// not start parallel chains that would each repost themselves.
							currentTimeView.removeCallbacks(progressRunnable);
							currentTimeView.postDelayed(progressRunnable,
									1000L);
						}
					}
				} else {
					String zeroTime = "0:00";
					setCurrentTime(zeroTime);
				}

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult re-checks the permission and resumes the pending ringtone request.
	 * Declining or cancelling forgets it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent;

						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.dalroren.radio.al.alam"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	private void setToolbarColors(int color) {
		ImageView icon;
		TextView titleView;

		// -1 means no colour was supplied. The theme's toolbar text colour is then used when the
		// toolbar_theme attribute resolves; otherwise the previous textColor stays. The play,
		// pause and stop icons and both text labels all take textColor.
		if (color != -1) {
			this.textColor = color;
		} else {
			int themeId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.textColor = color;
			}
		}
		tintColor = this.textColor;
		int themeId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
		}

		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);

		if (titleView != null) {
			titleView.setTextColor(this.textColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void showConfirmDialog(String title,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. A back
		// press goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace the text instead of queueing new
	 * toasts.
	 */
	private void showToast(String toastString) {
		// Null or empty text shows nothing.
		if ((toastString != null) && (toastString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
			return;
		}
	}

	/**
	 * Fills the track-info fields from a stream lookup and swaps the progress dialog for the info
	 * dialog. The work is posted to the handler created with the activity, so the dialog calls run
	 * on that thread even when the lookup reports from elsewhere.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final StreamInfo streamInfo) {
		infoTaskRunner = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity, marking a lookup that produced
					// nothing. In that case only the item's title is shown.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						String title = streamInfo.getSongTitle();

						// A non-empty song title is added under the station title after a blank
						// line. For example, "Station" and "Song" give "Station", an empty line,
						// then "Song".
						if (title.length() > 0) {
							String defaultTitle = audioItem.title;
							StringBuilder sb = new StringBuilder();
							sb.append(defaultTitle);
							sb.append(nl);
							sb.append(nl);
							sb.append(streamInfo.getSongTitle());
							title = sb.toString();
						} else {
							title = audioItem.title;
						}

						trackInfoTitle = title;
						StringBuilder statusBuilder = new StringBuilder();
						// A non-zero status reads online and zero reads offline. The listener
						// counts and the bitrate follow, one per line, in the Shoutcast section.
						statusBuilder.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						statusBuilder.append(nl);
						statusBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
						statusBuilder.append(nl);
						statusBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
						statusBuilder.append(nl);
						statusBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
						statusBuilder.append(nl);
						statusBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
						title = statusBuilder.toString();
						trackInfoShoutcast = title;
					} else {
						String title = audioItem.title;
						trackInfoTitle = title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The pause button shows, and play hides, only when the service is playing this screen's
	 * playlist. Any other case shows play. The stop button is never touched here.
	 */
	private void updatePlayButtons(boolean isPlaying) {

		if ((isPlaying) && (isPlayingCurrent())) {
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if ((isPlaying)) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ((isPlaying)) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the spinner now if the refresh item exists, or defers it through progressWhenReady
	 * until the menu is built.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio264984");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The item id of every added entry is the row position, which onContextItemSelected reads
		// back as the track index. Group 6 is track info, 1 ringtone, 2 notification sound, 3
		// alarm sound and 4 share. The ringtone entry also needs a telephony radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code used by requestWriteSettingsPermission. With the grant in place, the
		// pending request re-enters setRingtoneOrRequestPermission, which may still ask for
		// storage permission. Without the grant, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id;

		if (view != null) {
			id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play uses the playlist's current index, or 0 without a playlist, and
					// explicitly names player type 3 on the intent.
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264984");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service. Otherwise
				// only the local selection moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingCurrent()) {
					String action = audioService.getPreviousAction();
					startService(new Intent(action, null, this, audioService
							.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					String action = audioService.getNextAction();
					startService(new Intent(action, null, this, audioService
							.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				if (id == R.id.indicator_shuffle) {
					// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode that
					// getPlaylistMode returns.
					if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
					// missing playlist or mode counts as OFF.
					switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
					}
					return;
				}
			}
			return;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		String action;
		AudioItem audioItem;
		Intent playIntent;
		int actionRequestCode;
		boolean result;
		int trackIndex;
		// The menu item id carries the track index, and the group id selects the action. Id -1 and
		// unknown groups go to the base class.
		trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			result = super.onContextItemSelected(menuItem);
		} else {
			result = true;
			switch (menuItem.getGroupId()) {
			// Ringtone-type actions first need the write-settings grant from API 23 on. They then
			// go through the storage-permission check in setRingtoneOrRequestPermission. Each one
			// runs only when its feature flag is enabled.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is parked in pendingItem before showDialog(3). onPrepareDialog
						// for the progress dialog picks it up and starts the matching info lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							String messageText = describeTrack(shareItem);
							// describeTrack wraps its text in listening_to, so the station-name
							// fallback applies only when that formatted text is empty.
							if (messageText.length() == 0) {
								messageText = getString(R.string.listening_to,
										new Object[] { StationNames.getName(this,
												stationId) });
							}
							Intent intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", messageText);
							playIntent = intent;
						} else {
							Toast toast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
							playIntent = null;
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
						playIntent = null;
					}
					if (playIntent != null) {
						startActivity(playIntent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// The play and load PendingIntents get separate request codes from
						// RequestCodes.next(). With flags 0, a PendingIntent that matches an
						// existing one by request code and intent would reuse it with its old
						// extras.
						actionRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String description = audioItem.title;
						String streamUrl = audioItem.uri;

						Intent playIntentNow = new Intent(
								"com.dalroren.radio.al.alam.audio.action.PLAY",
								null, Radio264984.this, AudioService.class);

						playIntentNow.putExtra(
								"com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
						playIntentNow
								.putExtra(
										"com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
										3);
						if (currentPlaylist != null) {
							playIntentNow.putExtra(
									"com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntentNow
								.putExtra(
										"com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
										Radio264984_PlaylistManager
												.getActionPrefix());
						if (description != null && !description.isEmpty()) {
							playIntentNow.putExtra(
									"com.dalroren.radio.al.alam.extra.TITLE", description);
						}
						Intent playListIntent = Radio264984_PlaylistManager
								.createLoadIntent(Radio264984.this,
										"Radio264984_playlist.json");
						playIntentNow
								.putExtra(
										"com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent
												.getService(
														Radio264984.this,
														RequestCodes.next(),
														playListIntent, 0));
						PendingIntent downloadIntentPlayListIntent = PendingIntent
								.getService(Radio264984.this,
										actionRequestCode, playIntentNow, 0);
						// With the cache service bound, the download is started directly.
						// Otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the play
						// PendingIntent, so playback can follow the download.
						if (downloadIntentPlayListIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(
										streamUrl, false, true,
										downloadIntentPlayListIntent);
							} else {
								Intent intent = new Intent(
										"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dalroren.radio.al.alam.extra.FROM_URI",
										streamUrl);
								intent.putExtra(
										"com.dalroren.radio.al.alam.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
										downloadIntentPlayListIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264984");
						} else {
							Toast toast = Toast
									.makeText(
											Radio264984.this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable()
							&& !track.type.isLiveStream()) {
						// Queues a background download without autoplay. The direct call and the
						// DOWNLOAD intent with AUTOPLAY false are the two routes, depending on
						// whether the cache service is bound.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.dalroren.radio.al.alam.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
									"com.dalroren.radio.al.alam.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service. Without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.dalroren.radio.al.alam.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.dalroren.radio.al.alam.extra.FROM_URI",
									track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264984");
				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					// Pause, and stop in the next case, reach the service only when the row is the
					// current track of the playlist the service is playing.
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						action = audioService.getPauseAction();
						startService(new Intent(action, null, this,
								audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						action = audioService.getStopAction();
						startService(new Intent(action, null, this,
								audioService.getClass()));
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					// Resets the stored progress of the row's uri to 0. For the playing track,
					// playback is first stopped directly on the service. The rows are redrawn when
					// either path ran.
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist
									.getUri(trackIndex), 0);
						}
						isPlayingTrack = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						isPlayingTrack = true;
					}

					if (isPlayingTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264984_activity_title);

		// The controls stub is inflated with radio_controls. After setInflatedId(View.NO_ID), the
		// inflated layout keeps its own ids, such as play, pause and stop, which are looked up
		// right after.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;
		// Restores the track-info dialog state, the last failing uri, the title and the refresh
		// flags saved in onSaveInstanceState. A pending item counts as a dialog in progress.
		if (savedInstanceState != null) {
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play requests apply only to a fresh launch. A recreated activity keeps its
			// playback as it was, and a launch from the notification does not restart track 0.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// When the manager is not already busy, an expandable playlist is loaded from the stored
		// file, accepting a copy up to 24 hours old, or passing 0 when restoring a track-info
		// dialog. Otherwise the playlist is built synchronously from the resource arrays.
		if (!Radio264984_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264984_track_types, R.array.Radio264984_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264984/radio_playlist_1041433_437239_264984";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264984_track_files, R.array.Radio264984_track_titles, R.array.Radio264984_track_descriptions, R.array.Radio264984_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.id = getClass().getName();

				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// The manager is already working, so no second request is started; its result arrives
			// through the receiver registered in onStart. A running expansion shows the spinner
			// now.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio264984_track_types, R.array.Radio264984_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio264984_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		setToolbarColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog. Both are filled in
	 * onPrepareDialog. removeDialog(3) discards the progress dialog so the next showDialog(3)
	 * builds a fresh one and prepares a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels the running lookup and forgets the
					// item. After that, a late result finds infoTaskRunner already cleared.
					public final void onCancel(DialogInterface dialog) {
						if (infoTaskRunner != null) {
							infoTaskRunner.cancel(true);
							infoTaskRunner = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced onto the toolbar with its icon, or removed when hidden.
		if (shareVisible) {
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
		// The refresh item is kept and remembered only for expandable playlists. A spinner
		// requested before the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTaskRunner != null) {
			infoTaskRunner.cancel(true);
			infoTaskRunner = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean returnVal = true;
		int itemId = menuItem.getItemId();

		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio264984");
			break;

		case R.id.share:
			String messageText = "";
			// While the service has a track, the text is built from its now-playing text unless
			// that text is the "no track" string, and a remote item adds its uri after a space.
			// Without a service track, the playlist's current item is described. The station name
			// is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String streamState = audioService.getNowPlayingText();
				if (streamState != null && streamState.length() > 0 && !streamState.equals(getString(R.string.no_track))) {
					messageText = getString(R.string.listening_to, new Object[] { streamState });
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (messageText.length() > 0) {
						messageText = (new StringBuilder()).append(messageText).append(" ").toString();
					}
					messageText = (new StringBuilder()).append(messageText).append(currentItem.uri).toString();
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				messageText = describeTrack(audioItem);
			}
			if (messageText.length() == 0) {
				messageText = getString(R.string.listening_to, new Object[] { StationNames.getName(this,
								stationId) });
			}
			Intent share = new Intent("android.intent.action.SEND");
			share.setType("text/plain");
			share.putExtra("android.intent.extra.TEXT", messageText);
			startActivity(share);
			break;

		case R.id.shuffle_mode_off:
			// Shuffle items return false, so the base class also sees them after the mode is
			// applied.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			returnVal = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			returnVal = false;
			break;

		// Repeat items are consumed when a playlist exists. Without one, the mode is not changed
		// and the base class gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				returnVal = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				returnVal = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				returnVal = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stop);
			}
			returnVal = true;
			break;
		default:
			returnVal = false;
		}

		if (returnVal) {
			return returnVal;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are stored each time the activity leaves the
		// foreground, so refreshAdapter can scroll back later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {

				// The field is copied into a final local, so the callbacks keep the item even
				// after pendingItem is cleared.
				final AudioItem pending = pendingItem;

				if (pending != null) {
					if (pending.type.isLiveStream()) {
						// A live stream whose uri last failed skips the network and shows the
						// dialog at once with empty info, which falls back to the title alone.
						if (isNewHtml(pending.uri)) {
							pendingItem = pending;

							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
								public final void onError(String url, int status) {
									// Status 3 only dismisses the progress dialog. Status 2 shows
									// the dialog without stream data. Statuses -3 and -1 (no info
									// for this uri) keep it in lastBadHtml; onStreamInfo follows
									// with the empty info.
									switch (status) {
									// Statuses -3 and -1 record the uri as failing. Status 3 only
									// closes the progress dialog, 2 shows the dialog without
									// stream data, and 0 and 1 do nothing.
									case -3:
									case -1:
										lastBadHtml = url;
										break;
									case 3:
										removeDialog(3);
										break;
									case 0:
									case 1:
										break;

									case 2:
										showTrackInfo(pending, StreamInfo.empty());
									}
								}

								public final void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(pending, streamInfo);
								}

							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							infoTaskRunner = streamInfoTask;

							streamInfoTask.execute(new String[] { pending.uri });
						} else {
							StreamInfo streamInfo = StreamInfo.empty();
							showTrackInfo(pending, streamInfo);
						}
					} else {
						pendingItem = pending;

						TrackInfoListener listener = new TrackInfoListener() {
							public final void onError() {
								removeDialog(3);
								pendingItem = null;
							}

							public final void onTrackInfo(TrackInfo info) {
								// A null result is handled like an error: the progress dialog
								// closes and no info dialog opens. Otherwise the lookup's title
								// wins, with the item's title when it has none.
								if (info == null) {
									onError();
									return;
								}
								infoTaskRunner = null;
								pendingItem = null;
								removeDialog(3);
								trackInfoTitle = info.title != null ? info.title : pending.title;
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = pending.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}

						};

						if (pending.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTaskRunner = assetTask;
							try {
								String uri = pending.uri;

								// A non-empty playlist folder is prefixed to the asset name. For
								// example, folder "music" and uri "a.mp3" open "music/a.mp3".
								String playlistFolder = (playlist != null) ? playlist.folder : null;
								if (playlistFolder != null
										&& !"".equals(playlistFolder)) {
									String assetPath = (new StringBuilder()).append(
											playlistFolder).append("/")
											.append(uri).toString();
									uri = assetPath;
								}
								// openFd throws IOException when the asset is missing or stored
								// compressed. The catch then closes the progress dialog and
								// explains the failure.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTaskRunner = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											String title = pending.title;
											String displayTitle;

											// The message names the item by its title, else its
											// uri, else "(no title)".
											if (title == null || title.length() == 0) {
												title = pending.uri;
												if (title == null
														|| title.length() == 0) {
													displayTitle = "(no title)";
												} else {
													displayTitle = pending.uri;
												}
											} else {
												displayTitle = pending.title;
											}
											String formatMessage = getString(R.string.unable_to_get_track_info, new Object[] { displayTitle })
															+ " "
															+ getString(R.string.please_try_again);
											new AlertDialog.Builder(Radio264984.this)
													.setTitle(R.string.track_info_dialog_title)
													.setMessage(formatMessage)
													.setPositiveButton(android.R.string.ok, null).create().show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTaskRunner = remoteTask;
							remoteTask.execute(new String[] { pending.uri });
						}
					}
				} else if (handler != null) {
					handler.post(
							new Runnable() {
								public final void run() {
									removeDialog(3);
									String message = getString(
											R.string.unable_to_get_track_info,
											new Object[] { "(no title)" })
											+ " "
											+ getString(R.string.please_try_again);
									new AlertDialog.Builder(Radio264984.this)
											.setTitle(R.string.track_info_dialog_title)
											.setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
								}
							});
				}
			}
		} else {
			// Each show of the info dialog rewrites its views from the trackInfo fields, so a
			// dialog recreated after rotation shows the same content. An empty title shows
			// track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText;
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					View headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView valueView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					// Each optional field shows its heading, divider and text together, or hides
					// all three.
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.album_heading);
					lineView = trackInfoView
							.findViewById(R.id.album_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.year_heading);
					lineView = trackInfoView
							.findViewById(R.id.year_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					valueView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					View heading = trackInfoView
							.findViewById(R.id.description_heading);
					View lineOrCaption = trackInfoView
							.findViewById(R.id.description_line);
					TextView value = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineOrCaption != null) {
							lineOrCaption.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoDescription);
							value.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied after layout, because
								// scrolling before the description has its height would stop at 0.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineOrCaption != null) {
							lineOrCaption.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty results array means the request was interrupted and is treated as denied.
			// The pending pair is cleared on every path, including codes this activity did not
			// issue.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. A manager status of EXPANDED leads to
		// a new expansion, and SAVED leads to a reload that accepts a copy up to 24 hours old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio264984_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The keys match those read back in onCreate. The scroll offset is taken from the live
		// dialog view only while the dialog shows; otherwise the last stored value is kept.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3. serviceBound and bindRequested together
		// keep the service from being bound twice.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next onStart registers a fresh one.
		if (audioReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio264984.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// If the service is not connected yet, this does nothing, and onServiceConnected refreshes
		// the controls instead.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on leaving, unless the manager is still saving or
		// expanding and would write the file itself.
		if (playlistExpandable) {
			boolean isSavingOrExpanding = Radio264984_PlaylistManager.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking resumes from onServiceConnected when the service is bound again while paused.
		ticker.stop();
		// Both progress posts are removed, because the chain may be running on either view.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Dropping the cached views makes the next updates look them up again. The null title view
		// also makes updateNowPlaying fetch the service's title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int activityBgColor, int textColor) {
		// -1 means the palette gave no background colour, and the control bar keeps its own. The
		// text colour is passed on, and setToolbarColors falls back to the theme when it is -1.
		if (activityBgColor != -1) {
			this.toolbarColor = activityBgColor;
			LinearLayout mediabar = (LinearLayout) findViewById(R.id.music_controls);
			if (mediabar != null) {
				int clr = this.toolbarColor;
				mediabar.setBackgroundColor(clr);
			}
		}
		setToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The base class calls this to set the layout. audio_main holds the controls stub, the
		// recycler and the ad container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

}
