/*
 * Shows one radio playlist as a track list with play, pause and stop controls and drives an
 * AudioService that plays it. onCreate builds the playlist from resource arrays or asks
 * Radio264136_PlaylistManager to load or expand it; the manager answers by local broadcast, and
 * PlaylistManagerReceiver installs the result and hands it to the service through
 * syncServicePlaylist. onStart binds the service and registers receivers, AudioServiceReceiver and
 * a one-second poll keep title, time and buttons current, and onStop saves, unbinds and
 * unregisters. Ringtone requests pass through permission steps that carry their state in
 * pendingRingtoneType and pendingTrackIndex.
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

public class Radio264136 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playback broadcasts that onStart subscribes to through the
	 * LocalBroadcastManager (state, position, now-playing text, track change and error) and
	 * mirrors them into the title, time text, seek bar, play/pause buttons and list. onStop
	 * unregisters it and sets the field back to null, so onStart creates a fresh one each time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the bound service is playing the same playlist
			// this screen shows, so playback of an unrelated playlist never moves these controls;
			// with no service or no playlist the check is false and nothing is updated.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
				String audioStateStr = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

				// PlaybackState.valueOf needs the exact name of an enum constant; a missing or
				// unknown STATE extra makes valueOf throw instead of falling into the default
				// branch, so the service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(audioStateStr)) {
					// Preparing a new track: the title is taken from the service right away, the
					// pause button is shown, and the seek bar and time text are reset to the start
					// before any position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// The blinker flips the time view on each tick; setting it VISIBLE here
						// gives the blink a known starting point.
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// refreshPlaybackUi re-reads the position from the service and restarts the
					// one-second progress poll, which stops by itself whenever the service is not
					// playing.
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Pausing keeps the last time on screen and stops the blinker, leaving the
					// view in whatever visibility the last tick set.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.stop();
						}
						break;

					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again here before
						// it is reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((blinker != null) && (currentTimeView != null)) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless it already shows the no-track
						// string; for example a statusText of "Song A" becomes "" while the
						// no-track text is left as it is.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The list is redrawn after any state change so each row can reflect the new
				// playback state; trackList is set in onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes both to the seek bar, when there is one, and through
				// TimeFormatter to the time text; a missing extra counts as position 0.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);

					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// An empty or missing title is replaced by the no-track string. A real title that
				// arrives while the service reports Stopped is blanked instead, unless the screen
				// already shows no-track, so a stopped player does not show a stale title.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() ==
								AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}

				setTrackTitle(title);
			} else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
				// Error messages reuse the title line; a broadcast without a message changes
				// nothing.
				String errMsg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * Background task that reconciles the cache record of each playlist item with the files on
	 * disk and with the service's playback state, and returns a Boolean that is true when any
	 * record changed. doInBackground reads the activity's playlist, audioService and
	 * audioCacheService fields from a worker thread; onPostExecute redraws the list when something
	 * changed. onStop cancels it through cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// With no playlist or no cache service the task does no work and returns false.
			if ((playlist == null) || (audioCacheService == null)) {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			} else {
				// Wi-Fi state and download permission are read once per run and applied to every
				// item in the loop.
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				boolean didSync = false;

				if (audioService != null) {
					// When the service is playing some other playlist, currentItem falls back to
					// AudioItem.empty(), and the playingThisPlaylist checks below keep every item
					// from being treated as the current one.
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem =
							playingThisPlaylist ? audioService.getCurrentItem() :
									AudioItem.empty();
					int numItems = playlist.size();

					// isCancelled is checked before each item, so cancellation from onStop ends
					// the loop at the next item instead of finishing the whole list.
					for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean currentUrl = item.isSameAs(currentItem);
						boolean isAvailable = audioCacheService.isAvailable(url);

						if (isAvailable) {
							boolean updated = false;
							CacheItem cacheItem = audioCacheService.getItem(url);

							// A record marked cached is kept only when Wi-Fi is on, the record has
							// a non-empty file name and that file exists under getFilePath;
							// otherwise it is marked not cached. With Wi-Fi off, found is false
							// for every item.
							if (cacheItem.cached) {
								boolean found = (wifi && (audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))
												.exists()));

								if (!found) {
									updated = true;
									audioCacheService.markCached(url, false);
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								updated = true;

								boolean found = (wifi && (audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))
												.exists()));

								if (found) {
									audioCacheService.markCached(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							if (updated) {
								didSync = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// QUEUED items are handed to the download queue again only while
							// downloads are allowed and only when the item is downloadable and not
							// a live stream.
							if ((online) && (state == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
									audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								if ((!playingThisPlaylist) || (!currentUrl)) {
									audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									didSync = true;
								}
							}
						}

						// The item the service is on gets the service's live status: STREAMING or
						// PLAYING while it plays, PAUSED while paused. In any other service state
						// the continue skips the write and leaves the record as it is.
						if ((playingThisPlaylist) && (currentUrl)) {
							CacheItem.CacheState newState = CacheItem.CacheState.NONE;

							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							audioCacheService.setItemStatus(url, newState);
							didSync = true;
						}
					}
				} else {
					// Without a bound audio service only the cached and downloaded file checks
					// run; nothing is re-queued and no playback status is written.
					int numItems = playlist.size();

					for (int i = 0; (i < numItems) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isAvailable = audioCacheService.isAvailable(url);

						if (isAvailable) {
							boolean updated = false;
							CacheItem cacheItem = audioCacheService.getItem(url);

							if (cacheItem.cached) {
								boolean found = (wifi && (audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))
												.exists()));

								if (!found) {
									updated = true;
									audioCacheService.markCached(url, false);
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean found = (wifi &&
										(audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))
												.exists()));

								updated = true;

								if (found) {
									audioCacheService.markCached(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}

							if (updated) {
								didSync = true;
							}
						}
					}
				}

				return new Boolean(didSync);
			}

			return new Boolean(false);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so the cast holds. The list is
			// redrawn only when the task was not cancelled and at least one record changed.
			Boolean didSync = (Boolean) result;

			if ((!isCancelled()) && (didSync) && (trackList != null)) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the Radio264136_PlaylistManager results: a loaded or expanded playlist replaces the
	 * current one and is handed to the service, a failed load falls back to expansion, and an
	 * expansion error stops the refresh animation. Saved results are accepted and ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean needRestart = false;

			if ("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist localPlaylist = null;

				// needRestart is decided before the playlist field is replaced, against the old
				// playlist: it is true when the service has no playlist at all or is on the same
				// playlist as this screen.
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist(playlist)))) {
					needRestart = true;
				}

				// Repeat mode is carried over from the old playlist (OFF when there is none), and
				// shuffle mode comes from getShuffleMode, so a reload keeps the user's choices.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through a static current playlist; when that is
				// null the whole branch is skipped and the screen keeps its old playlist.
				localPlaylist = Radio264136_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs after the field has been replaced, so its matches
					// check compares the service's list with the new one.
					syncServicePlaylist(playlist);

					updateTrackList();
					// The loaded list is written back through savePlaylistFile, which also makes
					// this object the manager's current playlist.
					savePlaylistFile();

					if (needRestart) {
						// needRestart can only be true while audioService is non-null, so these
						// calls cannot reach a null service.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					refreshPlaybackUi();

					// After the playback UI is refreshed, a paused service on this playlist gets a
					// steady time display instead of a blinking one.
					if ((audioService != null) &&
							isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist could be loaded, the list is rebuilt from the resource
				// arrays through expandPlaylist, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is started here;
				// expandPlaylist already asks the manager to save after expanding.
				Playlist localPlaylist = null;

				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSamePlaylist(playlist)))) {
					needRestart = true;
				}

				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				localPlaylist = Radio264136_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// The refresh animation is stopped whether or not an expanded playlist was
				// available.
				stopRefreshAnimation();
			} else if ("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING needs the refresh animation stopped; load and save
					// errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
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

	// Hands a freshly loaded playlist over to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service's current track is carried over only when the service already plays the same
		// playlist (isSamePlaylist) but its list no longer matches the new one. If the service
		// holds an unrelated playlist the method returns early without replacing it; if the
		// service holds no playlist the new one is handed over as it is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is looked up in the new list by identity and then
					// by uri. Example: the service is at index 3 and that item is still its
					// current one, so the new list also gets index 3; if the old index is stale
					// and the current item's uri sits at 5 in the new list, the new list gets 5.
					int curIndex = servicePlaylist.getCurrentIndex();
					if ((curIndex == -1) ||
							(!AudioItem.areSame(
									servicePlaylist.getItem(curIndex),
									audioService.getCurrentItem()))) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							curIndex = newPlaylist.indexOf(curItem);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// An index that isValidIndex rejects, such as the -1 from a failed lookup,
					// leaves the new playlist's own index as it was.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}

				// Copying the service's state into the playlist makes savePlaybackPosition store
				// the real player state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle modes live in a preferences file with a fixed name, unlike
		// getPreferences, which gives each activity its own file.
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Shuffle mode priority: the saved PLAYLIST_MODE preference, then the current playlist's
		// mode, then the service's mode, then SEQUENTIAL. A saved string that is not a ShuffleMode
		// name makes valueOf throw, and a playlist whose own mode is null makes this return null.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the playlist manager to load the JSON playlist file; maxAgeMillisecs is passed
		// through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent serviceIntent =
				new Intent("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.action.LOAD", null, this,
						Radio264136_PlaylistManager.class);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILE_NAME);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored as listIndex so updateTrackList can scroll
			// back to it; -1 (no row fully visible) is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// playlist.playerState is assumed non-null here, since name() is called on
						// it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistFile() {
		Intent serviceIntent =
				new Intent("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.action.SAVE", null, this,
						Radio264136_PlaylistManager.class);
		// The playlist is published as the manager's current playlist before the service is
		// started, so the manager saves this object and not an older one.
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILE_NAME);

		Radio264136_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * On connect, the cache service is told which cache file to use and asked to load this
	 * playlist's cache records. On disconnect cacheBound is cleared and any pending track info
	 * loader is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile(AUDIO_CACHE_FILE_NAME);
			audioCacheService.requestLoad(PODCAST_CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick shows or hides the elapsed-time view from textVisible and then inverts the flag.
	 * Starting from false, the first tick hides the text, the second shows it, and so on. Nothing
	 * happens while the view has not been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);

				textVisible = !textVisible;
			}
		}
	});
	private boolean textVisible = false;
	/**
	 * Polls the service position once a second while it plays. A position of -1 means none is
	 * available, so the seek bar gets -1 and the text shows 0:00. The runnable reposts itself on
	 * whichever view it updated and stops rescheduling as soon as isPlaying is false;
	 * refreshPlaybackUi starts a new chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);

						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);

						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();

					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String text) {
		// The view is looked up lazily because onStop and the layout inflation order can leave the
		// field null; a layout without this view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing; otherwise playlist identity
		// decides, not list contents.
		boolean result = false;

		if ((audioService != null) && (playlist != null)) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * A ringtone request kept across dialogs, the system settings screen and the permission
	 * prompt; -1 in both fields means nothing is pending. Each path clears both fields once the
	 * request is carried out or abandoned.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private boolean canWriteSettings() {
		// Writing system settings needs explicit user approval only from Android M on; earlier
		// versions always report true.
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		// The positive button opens the system write-settings page for this package and waits for
		// onActivityResult with MY_PERMISSIONS_CHANGE_WRITE_SETTINGS; the negative button, any
		// other button and cancelling the dialog all drop the pending request.
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent changePermissionIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						changePermissionIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
						startActivityForResult(changePermissionIntent, MY_PERMISSIONS_CHANGE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void checkStoragePermissionAndSetRingtone(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		// The ringtone type doubles as the permission request code, so onRequestPermissionsResult
		// can tell which kind of sound to set once access is granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android says to explain first, a confirm dialog runs before the request; the
			// dialog reads pendingRingtoneType because the parameter is not visible in the
			// listener.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio264136.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// With storage access already granted, the menu constants 1, 2 and 3 are mapped to the
			// type codes setRingtone and getRingtoneTypeName expect (1, 2 and 4); for example
			// RINGTONE_TYPE_ALARM (3) becomes 4. The pending request is cleared straight after.
			switch (ringtoneType) {
				case RINGTONE_TYPE_RINGTONE:
					setRingtone(index, 1);
					break;

				case RINGTONE_TYPE_NOTIFICATION:
					setRingtone(index, 2);
					break;

				case RINGTONE_TYPE_ALARM:
					setRingtone(index, 4);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the ringtone type passed to requestPermissions, and the track comes from
		// pendingTrackIndex. An empty grantResults array means the prompt ended without an answer,
		// so nothing is set. The pending fields are cleared for every request code, including ones
		// passed on to super.
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;

			case RINGTONE_TYPE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void playTrack(int index) {
		// The current index is set even when no service is bound, so the list still marks the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the list adapter, not the playlist, so an index the
		// adapter does not know makes the call return without playing.
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				// Auto-play is switched off and the track is chosen explicitly through the
				// TRACK_INDEX extra of the play intent.
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

				startService(playIntent);

				// Clearing trackTitleView makes refreshPlaybackUi look the view up again and take
				// the title from the service.
				trackTitleView = null;
				// If the service is not bound yet, it is bound with the same intent and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
				if (!serviceBound) {
					serviceConnecting = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private boolean shareAllowed = true;
	private String statusText;
	private TextView trackTitleView;

	private void setTrackTitle(String text) {
		// statusText keeps the title even without a view: onSaveInstanceState stores it, and the
		// receivers compare it with the no-track string.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setRingtone(int index, int type) {
		String externalStorageState = Environment.getExternalStorageState();

		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and for type 1 a telephony radio. The first failing check shows its own toast;
		// when all pass, SetRingtoneService gets the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);

						setIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The mode goes to the service, the local playlist and the REPEAT_MODE preference;
			// name() requires a non-null repeatMode. An empty or null message shows no toast,
			// which is how the options menu variants stay silent.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The service may hold its own playlist object, so the shuffle mode is set on both; the
		// saved PLAYLIST_MODE preference is what getShuffleMode reads first next time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the toast already on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same click listener gets both buttons and tells them apart by whichButton; the
		// cancel listener covers back-press and taps outside.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private String getRingtoneTypeName(int type) {
		int stringID;

		// Only the codes 1, 2 and 4 have names; anything else throws, so callers must map menu
		// constants before calling setRingtone.
		switch (type) {
			case 1:
				stringID = R.string.ringtone;
				break;

			case 2:
				stringID = R.string.notification_sound;
				break;

			case 4:
				stringID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringID);
	}

	private static String getAnalyticsEvent() {
		// Returns "radio_event", which is "Radio" lower-cased plus the "_event" suffix.
		String generalType = "Radio";
		return generalType.toLowerCase() + "_event";
	}

	private void startRefreshAnimation() {
		// Before the options menu exists there is no item to animate, so the request is stored in
		// startProgressWhenReady and onCreateOptionsMenu replays it; the flag is also saved in the
		// instance state.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		// The manager receives a skeleton playlist (path, AUTOMATIC source, current shuffle mode,
		// repeat OFF, id equal to this class's name) as its current playlist together with the
		// resource array IDs for files, titles, descriptions and types. The result arrives as
		// PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING.
		Intent serviceIntent =
				new Intent("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio264136_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio264136/radio_playlist_1041433_437239_264136";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio264136_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio264136_track_files);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio264136_track_titles);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio264136_track_descriptions);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio264136_track_types);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PODCAST_PLAYLIST_FILE_NAME);
		serviceIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	private void updateTrackList() {
		if (trackList == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist, so the RecyclerView
		// keeps its adapter across reloads.
		if (trackList.getAdapter() == null) {
			AudioListAdapter listAdapter =
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio264136);

			trackList.setAdapter(listAdapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll position saved by savePlaybackPosition is restored on each update, defaulting to
		// the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			boolean playThis = false;

			// An AutoPlayTrack from the launch intent takes priority over the default auto-start
			// and is used only once. Both flags are left set when playlist or service is missing,
			// so onServiceConnected can act on them later. Playback starts only if the service is
			// stopped, or is paused on some other playlist.
			if (autoPlayTrack >= 0) {
				playThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.getState() == AudioService.PlaybackState.Stopped) || ((audioService.isPaused()) && (!playThis))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				playThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.getState() == AudioService.PlaybackState.Stopped) || ((audioService.isPaused()) && (!playThis))) {
					playTrack(0);
				}
			} else {
				// With neither flag set, the method returns here and autoStartPending is not
				// touched.
				return;
			}

			autoStartPending = false;
		}
	}

	private void refreshPlaybackUi() {
		// Works only while the service is playing this playlist. The title is taken from the
		// service only when trackTitleView is null, which holds on first use and after playTrack
		// or onStop cleared it, so a title set by a broadcast is not overwritten.
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int curPos = audioService.getPosition();

				if (curPos != -1) {
					setTimeText(TimeFormatter.format(curPos));
				} else {
					setTimeText("0:00");
				}

				if ((audioService.isPlaying()) && (currentTimeView != null)) {
					// Any queued poll is removed before a new one is posted, so repeated refreshes
					// never start a second one-second chain.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264136_activity_title);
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
		// Parent activities for navigation come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static ParentChecker with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Cache and playlist file names for this screen; AUDIO_CACHE_FILE_NAME is the file selected in
	 * the cache service on connect.
	 */
	public static final String PODCAST_CACHE_FILE_NAME = "Radio264136_cache.dat";
	public static final String PODCAST_PLAYLIST_FILE_NAME = "Radio264136_playlist.json";
	public static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * These three values serve as context menu group IDs, as permission request codes and as
	 * pendingRingtoneType values; setRingtone takes separate codes 1, 2 and 4.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;
	private static final int MY_PERMISSIONS_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Stamped on the service each time this screen hands it a playlist or a play request.
	 */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	int listeningFallbackId = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last stream whose metadata request failed with one of the codes checked in
	 * onError; isNewHtml compares against it so later requests for that stream skip the network.
	 * volatile because the value is written from a task callback and read on the UI thread; it is
	 * kept across recreation as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none,
	 * and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	boolean showingTrackInfo;
	private int swatchColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Gate the ringtone, notification and alarm entries of the context menu and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareMenuEnabled = true;
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * serviceBound is true between onServiceConnected and onStop; serviceConnecting stops onStart
	 * from issuing a second bind while one is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource track list needs expansion by the playlist manager; it decides saving
	 * in onStop, reloading in onRestart and the presence of the refresh menu item, and survives
	 * recreation.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Set on a fresh launch that did not come from a notification; it asks for track 0 to start
	 * once both the playlist and the service are ready.
	 */
	private boolean autoStartPending;
	private boolean startProgressWhenReady;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; once it is stored, the UI is
			// refreshed and a paused service on this playlist stops the blinker.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && (isPlayingThisPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if ((playlist == null) || (audioService == null)) {
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();

			// An empty service gets this playlist; when the service already holds the same
			// playlist, this screen adopts the service's object so index changes made by the
			// service show up in the list. A service on an unrelated playlist is left alone.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);

				AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// Same one-shot auto-play rules as in updateTrackList; whichever of the two runs with
			// both playlist and service present consumes the flags.
			if (autoPlayTrack >= 0) {
				if ((audioService.getState() == AudioService.PlaybackState.Stopped) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoStartPending) {
				if ((audioService.getState() == AudioService.PlaybackState.Stopped) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoStartPending = false;
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private int rotation = -1;
	private TrackInfoLoader pendingLoader;
	private View trackInfoView;
	/**
	 * Created on the main thread while the activity is built, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private Handler uiHandler = new Handler();
	protected RecyclerView trackList;
	private PlayerType playerMode = PlayerType.STREAM;

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing this playlist. For
		// example playing=true while the service plays another playlist still shows the play
		// button.
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so only devices that report
		// PHONE_TYPE_NONE are treated as lacking a phone; this decides the ringtone menu entry and
		// ringtone type 1.
		boolean hasTelephony =
				(telephonyManager == null) ||
						(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasTelephony;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from the stream info listener, so the dialog work is posted to the UI thread. The
		// pending task and item are cleared first, which marks the fetch as finished for
		// onSaveInstanceState and the progress dialog's cancel listener.
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);

					String shoutcast = "";

					// With real stream data, the title becomes the item title, two line separators
					// and the current song; the stream section lists online status (status not 0
					// means online), listeners, peak, maximum and bitrate, one per line. Without
					// data only the item title is used and the stream section stays empty.
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcast = getString(streamInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked for streams, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(SHOW_TRACK_INFO_DIALOG_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// True for a non-null uri that differs from the last one whose metadata fetch failed.
		boolean result = (html != null) && (!html.equals(lastBadHtml));

		return result;
	}

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private void applyToolbarColors(int tintColor) {
		// A tint of -1 means none was supplied, so the primary color comes from the toolbar theme
		// when one is set; the accent color is then derived from it.
		if (tintColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = tintColor;
		}

		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor =
					ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// These locals shadow the button and view fields of the same names, so the lookups here do
		// not fill the cached fields.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String buildTrackLabel(AudioItem item) {
		// Builds a share text from title, album, artist and year. Example: title "Song", album
		// "A", artist "B" gives "Song (A, B)", and a remote item adds a space and its uri. With no
		// title the uri alone is used, and the result is always passed through the listening_to
		// string resource.
		String trackLabel = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				trackLabel = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					trackLabel += " (";

					if (hasAlbum) {
						trackLabel += album;

						if (hasArtist) {
							trackLabel += ", " + artist;
						}

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasArtist) {
						trackLabel += artist;

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}

					trackLabel += ")";
				}

				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}

					trackLabel += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackLabel = item.uri;
			}
		}

		trackLabel = getString(R.string.listening_to, trackLabel);

		return trackLabel;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands the playlist to the service and names the track through TRACK_INDEX,
			// using the playlist's current index or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE);

					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					Analytics.logEvent("Radio", "Play", "Radio264136");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local index moves and the list is redrawn, with a toast when there is
				// no playlist.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles on what getShuffleMode reports, so the saved preference decides
				// the direction: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist or no mode.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio264136");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group ID names the action and its item ID carries the row position, which
		// onContextItemSelected decodes; group 6 is track info and group 4 is share.
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ((ringtoneAllowed) && (hasTelephony())) {
			menu.add(RINGTONE_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(RINGTONE_TYPE_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(RINGTONE_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// An item ID of -1 carries no row position, so such items go to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the fetch for pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}

			return true;
		}

		// Ringtone kinds first need permission to write system settings and then storage access;
		// each step keeps the request pending until it can be carried out.
		switch (groupId) {
			case RINGTONE_TYPE_RINGTONE:
				if (ringtoneAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
					} else {
						checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_RINGTONE, position);
					}
				}
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
					} else {
						checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_NOTIFICATION, position);
					}
				}
				break;

			case RINGTONE_TYPE_ALARM:
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
					} else {
						checkStoragePermissionAndSetRingtone(RINGTONE_TYPE_ALARM, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);

							// An empty label falls back to the station name for
							// listeningFallbackId.
							if (trackLabel.length() == 0) {
								String stationName =
										StationNames.getName(this, listeningFallbackId);
								trackLabel = getString(R.string.listening_to, stationName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) &&
							(!audioItem.type.isLiveStream())) {
						// Download-then-play: the play PendingIntent carries the track index,
						// player type, playlist id, manager prefix, title and a nested
						// PendingIntent that reloads the playlist file. Each PendingIntent gets
						// its own request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String trackName = audioItem.title;
						PendingIntent pendingIntent = null;
						Intent playIntent =
								new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE);

						if (localPlaylist != null) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", localPlaylist.id);
						}

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
								Radio264136_PlaylistManager.getPrefix());
						if ((trackName != null) && (!trackName.isEmpty())) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackName);
						}

						Intent loadIntent = Radio264136_PlaylistManager.createLoadIntent(this, PODCAST_PLAYLIST_FILE_NAME);

						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD intent with the same uri and autoplay extras
							// starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();

							Analytics.logEvent("Radio", "Play", "Radio264136");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Queues a download without autoplay, directly or through a DOWNLOAD intent when
				// no cache service is bound; live streams and items that cannot be downloaded are
				// skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) &&
							(!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent =
									new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio264136");
				break;

			case 16:
				// Pause applies only when the service plays this playlist and the row is its
				// current index; any other row does nothing.
				if (audioService != null) {
					boolean shouldUnpause = false;

					if (playlist != null) {
						shouldUnpause = playlist.isSamePlaylist(audioService.getPlaylist());
						if ((shouldUnpause) && (playlist.isCurrentIndex(position))) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());

							startService(playIntent);
						}
					}
				}
				break;

			case 17:
				// Stop follows the same rule as pause: only the current row of the playlist the
				// service is on.
				if (audioService != null) {
					boolean shouldStop = false;

					if (playlist != null) {
						shouldStop = playlist.isSamePlaylist(audioService.getPlaylist());
						if ((shouldStop) && (playlist.isCurrentIndex(position))) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());

							startService(playIntent);
						}
					}
				}
				break;

			case 18:
				// Reset stops playback first when the row is the current track, then sets its
				// cache progress to 0. A row that is not current is reset only through a bound
				// cache service; with none, shouldReset stays false and the list is not redrawn.
				if (audioService != null) {
					boolean shouldReset = false;

					if (playlist != null) {
						shouldReset = playlist.isSamePlaylist(audioService.getPlaylist());
						if ((shouldReset) && (playlist.isCurrentIndex(position))) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}

							shouldReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
							shouldReset = true;
						} else {
							shouldReset = false;
						}

						if (shouldReset) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			case 19:
				// Deletes the cached copy directly, or through a DELETE intent when no cache
				// service is bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent =
									new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case MY_PERMISSIONS_CHANGE_WRITE_SETTINGS:
				// Returning from the system write-settings screen continues to the storage check
				// only when both pending fields are still set; a refusal drops the request.
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						checkStoragePermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264136_activity_title);

		boolean restoringTrackInfo = false;
		boolean fromNotification = false;

		// The control bar is inflated from a stub into the radio_controls layout; the buttons are
		// looked up only after this step.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(View.NO_ID);

			View inflated = musicControlStub.inflate();
			if (inflated == null) {
				musicControlStub.setVisibility(View.GONE);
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

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Restores the track info dialog state, the stream that failed last time, any item whose
		// info was still being fetched, the title text and the refresh flags.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
			// not start the track again; a launch from a notification does not auto-start.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = (savedInstanceState == null) && (!fromNotification);

		// If the manager is already loading, this screen waits for its broadcast instead of
		// starting another load and only restores the flags and, when expanding, the animation.
		if (!Radio264136_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio264136_track_types,
							R.array.Radio264136_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start loads with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one
				// day); while track info is being shown or restored, 0 is passed instead.
				long maxAgeMillisecs = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// A non-expandable list is built straight from the resource arrays with the same
				// path, source, modes and id as expandPlaylist, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio264136/radio_playlist_1041433_437239_264136";
				expander =
						expander.fromResources(this, R.array.Radio264136_track_files,
								R.array.Radio264136_track_titles,
								R.array.Radio264136_track_descriptions,
								R.array.Radio264136_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();

				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio264136_track_types,
								R.array.Radio264136_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264136_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adFrameLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adFrameLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 requests the theme's primary color until onToolbarSwatchReady supplies a tint.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case PROGRESS_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running info task; when no task is
				// pending the dialog is left for removeDialog elsewhere.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});

				dialog = progressDialog;
				break;

			case SHOW_TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);

				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK
				// and cancel clear showingTrackInfo so the dialog is not brought back after
				// recreation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is forced into the action bar with its icon, or removed entirely when
		// sharing is off.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int iconId = R.drawable.ic_share_black_24dp;
					shareMenuItem.setIcon(iconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable playlists; a start requested before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adFrameLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adFrameLayout);
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled so its callback does not post into a destroyed activity; the
		// blinker is stopped below.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinker.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean playlistChanged = false;

		switch (item.getItemId()) {
			// Refresh stores the scroll position and rebuilds the list from resources through the
			// manager.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio264136");
				playlistChanged = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				playlistChanged = true;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					playlistChanged = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					playlistChanged = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					playlistChanged = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.share: {
				String trackLabel = "";

				// Share text prefers the service's now-playing text (unless it is the no-track
				// string) plus the uri of a remote item; without a track it uses the local current
				// item, and an empty result falls back to the station name.
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						trackLabel = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}

						trackLabel += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackLabel = buildTrackLabel(currentItem);
				}

				if (trackLabel.length() == 0) {
					String stationName = StationNames.getName(this, listeningFallbackId);
					trackLabel = getString(R.string.listening_to, stationName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);

				startActivity(shareIntent);
				playlistChanged = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				playlistChanged = true;
				break;

			default:
				playlistChanged = false;
				break;
		}

		// playlistChanged here means the item was handled; unhandled items go to the superclass.
		if (!playlistChanged) {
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

		// Saving on every pause keeps the scroll row and player state current for the next start.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO_DIALOG_ID) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when the text is non-empty and hides all three otherwise. The
			// title falls back to the no-title string.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			}

			View infoView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (infoView != null) {
					infoView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (infoView != null) {
					infoView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (infoView != null) {
					infoView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (infoView != null) {
					infoView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (infoView != null) {
					infoView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is restored in a posted runnable because the new text is laid
						// out only after this method returns.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream fetches stream info unless its uri failed before, in which case
				// the dialog shows at once with empty stream info.
				if (item.type.isLiveStream()) {
					String html = item.uri;

					if (isNewHtml(html)) {
						pendingItem = item;
						StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
							@Override
							public final void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public final void onError(String url, int code) {
								// Only these two error codes mark the uri as bad; other errors
								// leave it eligible for another try.
								if ((code == -1) || (code == -3)) {
									lastBadHtml = item.uri;
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamListener);

						pendingTask = task;
						task.execute(new String[]{html});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final TrackInfo trackInfo) {
							pendingTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_DIALOG_ID);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
										trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
										trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(SHOW_TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};

					// Asset items are opened from the app's assets, with the playlist folder
					// prefixed when set; an IOException clears the pending state, closes the
					// progress dialog and shows info from the item alone. Other items are fetched
					// from their uri.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						pendingTask = task;

						try {
							String assetPath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG_ID);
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
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, an EXPANDED status triggers another expansion and
		// SAVED reloads the file with the one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio264136_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// trackInfoScrollY is not written.
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read each time the screen becomes visible.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding with the START action creates the service if needed; serviceConnecting keeps a
		// second bind from starting before the first connects.
		if ((!serviceBound) && (!serviceConnecting)) {
			serviceConnecting = true;
			Intent audioStartIntent =
					new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);

			audioStartIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE);

			bindService(audioStartIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so a start/stop cycle never registers one twice.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");

			statusIntentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");

			statusIntentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter statusIntentFilter =
					new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");

			statusIntentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");

			statusIntentFilter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter statusIntentFilter =
					new IntentFilter("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_LOADED");

			statusIntentFilter.addAction("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			statusIntentFilter.addAction("com.dalroren.radio.al.alam.Radio264136.PlaylistManager.broadcast.ERROR");

			statusIntentFilter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio264136_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceConnecting = false;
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

		// Any scheduled progress poll is removed from both views it may be posted on.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;

		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout used by every findViewById in this activity.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// A swatch of -1 means none was found, so the control bar keeps its background; the tint
		// is applied either way.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(tintColor);
	}
}
