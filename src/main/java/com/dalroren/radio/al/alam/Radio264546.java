/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, mirroring
 * the service's state in a control bar with buttons, a time readout and a track title. The
 * playlist is built from resource arrays or, when it is expandable, obtained from
 * Radio264546_PlaylistManager through LOAD, EXPAND and SAVE intents and that manager's static
 * shared playlist. onStart binds the service and registers local broadcast receivers,
 * onServiceConnected attaches the playlist and runs any pending autoplay, and onStop saves,
 * unbinds and unregisters. Context menu actions cover sharing, track info dialogs, downloads and
 * set-as-ringtone, the last through a write-settings then storage permission chain.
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

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for AudioListAdapter; refreshList passes this activity in all three roles when it
 * creates the adapter. Its state fields are declared throughout the class body, mostly next to the
 * methods that use them.
 */
public class Radio264546 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean	enabled			= true;
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with this activity and the fixed "material" key; the base
		// class uses the answer for its parent navigation.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, so the list can change without
		// touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264546_activity_title);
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
	 * Reconciles the cache service's per-item records with the files on disk and with the audio
	 * service's playback, off the UI thread, and returns a Boolean telling onPostExecute whether
	 * the list must redraw. The activity field must be set before execute, because doInBackground
	 * reads activity.playlist at once. onStop cancels a running task.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio264546 activity;

		@Override
		protected Object doInBackground( Object[] params ) {
			Playlist playlist = activity.playlist;
			boolean dataSetChanged = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false, so the list is not redrawn.
			if ( playlist != null && activity.audioCacheService != null ) {
				CacheItem cacheItem;
				// Both network flags are read once per run, so a network change during the loop
				// only shows on the next run.
				boolean wifi = NetworkState.isWifi();
				boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
				// With the audio service bound, the loop also maps the service's playback onto
				// item states; the else branch below only reconciles the cached and downloaded
				// flags.
				if ( activity.audioService != null ) {
					boolean playlistIsActive = false;
					Playlist activePlaylist = activity.audioService.getPlaylist();
					playlistIsActive = playlist.isSamePlaylist(activePlaylist);
					// When this screen's playlist is not the one in the service, the active item
					// is AudioItem.empty(), so isSameAs marks no row as active.
					AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();
					// isCancelled is checked on every pass, so cancelling the task in onStop ends
					// the scan between two items.
					for ( int index = 0; index < listSize && !isCancelled(); ++index ) {
						AudioItem item = playlist.getItem(index);
						if ( item != null ) {
							String uri = item.uri;
							boolean itemIsActive = item.isSameAs(activeItem);
							// Items the cache service does not know skip all cache checks but can
							// still get their playing state set further down.
							if ( activity.audioCacheService.isAvailable(uri) ) {
								cacheItem = activity.audioCacheService.getItem(uri);
								if ( cacheItem.cached ) {
									// A cached item stays cached only when the device is on wifi
									// and the item has a non-empty file name whose file exists;
									// for example a file name of "" or a deleted file makes valid
									// false, and markCached(uri, false) clears the flag.
									boolean valid = wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if ( !valid ) {
										activity.audioCacheService.markCached(uri, false);
										dataSetChanged = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean valid = wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if ( valid ) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								// itemState comes from the cacheItem fetched at the start of this
								// pass.
								CacheItem.CacheState itemState = cacheItem.state;
								// QUEUED items are handed to queueDownload only when automatic
								// downloads are allowed, and never when the item is not
								// downloadable or is a live stream.
								if ( autoDownloadAllowed && itemState == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ( (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsActive || !itemIsActive) ) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							// The active row follows the service: STREAMING or PLAYING while
							// playing, depending on isStreaming, and PAUSED while paused; in any
							// other service state the row keeps its status.
							if ( playlistIsActive && itemIsActive ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataSetChanged = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				} else {
					// The same cache reconciliation as above, without playback states since no
					// audio service is bound.
					int listSize = playlist.size();
					for ( int index = 0; index < listSize && !isCancelled(); ++index ) {
						AudioItem item = playlist.getItem(index);
						if ( item != null ) {
							String uri = item.uri;
							if ( activity.audioCacheService.isAvailable(uri) ) {
								cacheItem = activity.audioCacheService.getItem(uri);
								if ( cacheItem.cached ) {
									boolean valid = wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if ( !valid ) {
										activity.audioCacheService.markCached(uri, false);
										dataSetChanged = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean valid = wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if ( valid ) {
										activity.audioCacheService.markCached(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed so it can pass through the Object-typed AsyncTask result to onPostExecute.
			return new Boolean(dataSetChanged);
		}

		@Override
		protected void onPostExecute( Object result ) {
			Boolean dataSetChanged = (Boolean)result;
			// A cancelled task does not touch the adapter, and the whole list is redrawn because
			// the loop does not record which rows changed.
			if ( !isCancelled() && dataSetChanged.booleanValue() ) {
				if ( activity.recyclerView != null ) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * removed again in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt the shared playlist,
	 * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh
	 * progress. It is registered in onStart and removed in onStop, so results broadcast while the
	 * activity is stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Worked out before playlist is replaced, since afterwards it would compare the
				// service against the new object; it is true when the service has no playlist or
				// holds one that isSamePlaylist matches, and false when no service is bound.
				boolean playbackWasActive = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// An adopted shared playlist keeps the current repeat mode and gets the shuffle
				// mode from getPlaylistMode, whatever it was stored with.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sharedPlaylist = Radio264546_PlaylistManager.getSharedPlaylist();
				if ( sharedPlaylist != null ) {
					// The order matters: the service is handed the list first so it keeps its
					// current track, then the rows are rebuilt, then the adopted list is written
					// back to file through savePlaylist.
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					// When this screen's playlist was the one in the service, the service is
					// pointed at the adopted object here as well, whichever path
					// attachPlaylistToService took.
					if ( playbackWasActive ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// A paused playback of this playlist stops the blinking time display.
					syncPlayerState();
					if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkToggler != null ) {
							blinkToggler.stop();
						}
					}
				}
			} else if ( "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved playlist came back, so the list is rebuilt from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ( "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// The same adoption as for LOADED, but savePlaylist is not called here because the
				// EXPAND request built in expandPlaylist already asks the manager to save after
				// expanding.
				boolean playbackWasActive = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio264546_PlaylistManager.getSharedPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					if ( playbackWasActive ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is hidden even when no shared playlist was available.
				hideRefreshAction();
			} else if ( "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if ( "com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// The status extra carries a PlaylistStatus name; valueOf throws for a name that
				// is not one of its constants.
				String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only a failed expansion changes the UI, by stopping the refresh
						// progress; saving and loading errors fall through without effect.
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void attachPlaylistToService( Playlist newPlaylist ) {
		// Nothing happens without a bound service or a playlist to give it.
		if ( audioService != null && newPlaylist != null ) {
			Playlist activePlaylist = audioService.getPlaylist();
			// When the service holds no playlist yet, this block is skipped and the new one is
			// simply set, with no index or state copied.
			if ( activePlaylist != null ) {
				Playlist.prepare();
				// Both callers assign the field playlist to newPlaylist before calling, so this
				// compares the service's playlist with the new one; when they match, the new list
				// keeps its own current index.
				if ( !activePlaylist.matches(playlist) ) {
					// A service that holds some other playlist is left untouched: the method
					// returns before setPlaylist.
					if ( !activePlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}
					// The service playlist's own index is trusted when it points at the item the
					// service is playing; otherwise the playing item is searched in the new list,
					// first as an item and then by uri. Example: index 4 whose item differs from
					// getCurrentItem, no match by item but a match by uri at position 6, gives
					// index 6; no match at all gives -1.
					int index = activePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list fails isValidIndex, so the new
					// list keeps its own current index.
					if ( newPlaylist.isValidIndex(index) ) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the list, which savePosition later
				// stores under STATE_PLAYER_STATE.
				newPlaylist.playerState = audioService.getState();
			}
			// Each setPlaylist call in this class is followed by setting playerType to 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// started from another screen does not change these controls.
			if ( !isPlayingThisPlaylist() ) {
				return;
			}
			if ( "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action) ) {
				String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
				intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
				// unknown one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
		        switch (state) {
					// Preparing shows the service's title, switches to the pause button, starts
					// the blinking time and resets the seek bar and time to 0:00.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if ( blinkToggler != null && timeCurrentView != null ) {
							blinkToggler.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// syncPlayerState restarts the one-second progress updater for the new
						// playback.
						syncPlayerState();
						updatePlayButtons(true);
						if ( blinkToggler != null && timeCurrentView != null ) {
							blinkToggler.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused switches back to the play button and stops the blinking; the time
					// text keeps its last value.
					case Paused:
						updatePlayButtons(false);
						if ( blinkToggler != null ) {
							blinkToggler.stop();
						}
						break;
					case Stopped:
						// The seek bar is looked up again because onStop sets the cached reference
						// to null.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if ( blinkToggler != null && timeCurrentView != null ) {
							blinkToggler.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared after a stop unless it already shows the no-track
						// text, which is left in place.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
		        // Every state change redraws all rows so their play states follow the service.
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action) ) {
				// The position extra defaults to 0 and is written through TimeFormatter in both
				// branches; only the seek bar update depends on the bar being found.
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ( "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string; while the service is
				// stopped, any other text is replaced by "" unless the title already shows
				// no-track, so a stopped player does not keep a stale title.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ( "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
				// An error message takes the place of the title; an error without a message
				// changes nothing.
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Starts playback of one row: the playlist cursor moves to index, the track is looked up
	 * through the adapter, and a play intent with TRACK_INDEX is sent to the service. Nothing is
	 * sent when no service is bound or the adapter has no item at that index.
	 */
	private void playTrack( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ( adapter != null ) {
			track = adapter.getItem(index);
		}
		if ( track != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes syncPlayerState, which sets the title only
				// when that reference is null, fetch the service's now-playing text again.
				trackTitleView = null;
				// When not yet bound, the same intent binds the service and serviceStarted keeps
				// onStart from binding a second time; when bound, the controls are synced at once.
				if ( !serviceBound ) {
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlayerState();
				}
			}
		}
	}

	/**
	 * Passed to StationNames.getName for the share text used when a track gives no description.
	 */
	int	defaultIconRes	= -1;

	@Override
	public void onItemClick( int index ) {
		// A negative index is dropped before it can reach playlist.setCurrentIndex.
		if ( index < 0 ) {
			return;
		}
	    playTrack(index);
	    getAnalyticsEvent();
	    getActivityTitleForAnalytics();
	    // Logs a Play event with the fixed category "Radio" and this screen's name as its label.
	    Analytics.logEvent("Radio", "Play", "Radio264546");
	}

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Group ids choose the action of a context menu item while its item id carries the track
	 * index; onContextItemSelected reads both. onCreateItemContextMenu adds groups 1 to 4 and 6,
	 * and onContextItemSelected handles those plus the download and playback groups 11 to 19.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_NOT_PLAY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_PLAY_PAUSE = 16;
	private static final int GROUP_PLAY_STOP = 17;
	private static final int GROUP_PLAY_CLEAR = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int index ) {
		// Entries are added only for an index inside the playlist; the header uses the track
		// title, or a generic title when the slot holds null, in which case no track info entry is
		// added.
		AudioItem item = null;
		if ( playlist != null && playlist.isValidIndex(index) ) {
			item = playlist.getItem(index);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry needs both the flag and a phone; with the initial field values only
			// sharing is enabled among the four set and share options, so the menu holds at most
			// track info and share.
			if ( ringtoneAllowed && hasTelephony() ) {
				menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationAllowed ) {
				menu.add(GROUP_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmAllowed ) {
				menu.add(GROUP_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareAllowed ) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateItemContextMenu; -1 is left to the base
		// class.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch ( menuItem.getGroupId() ) {
			case GROUP_SET_AS_RINGTONE :
				// Setting a sound needs write-settings access first: with it, or below
				// Build.VERSION_CODES.M, the storage permission step follows at once; without it
				// the user is sent to grant it and onActivityResult continues the chain. The track
				// index travels as requestResult, and the selection counts as handled even though
				// the change happens later.
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
				        requestStoragePermission(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_RINGTONE, index);
					}
					return true;
				}
				break;
			case GROUP_SET_AS_NOTIFICATION :
				if ( notificationAllowed ) {
					if ( canWriteSettings() ) {
				        requestStoragePermission(REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettings(REQUEST_NOTIFICATION, index);
					}
					return true;
				}
				break;
			case GROUP_SET_AS_ALARM :
				if ( alarmAllowed ) {
					if ( canWriteSettings() ) {
				        requestStoragePermission(REQUEST_ALARM, index);
					} else {
						requestWriteSettings(REQUEST_ALARM, index);
					}
					return true;
				}
				break;
			case GROUP_SHARE :
				// The share text comes from describeItem, with the station name as fallback when
				// it is empty; a toast reports a missing item or playlist.
				if ( shareAllowed ) {
					Intent shareIntent = null;
					AudioItem audioItem;
					if ( playlist != null ) {
						audioItem = playlist.getItem(index);
						if ( audioItem != null ) {
							String trackDescription = describeItem(audioItem);
							if ( trackDescription.length() == 0 ) {
								trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( shareIntent != null ) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case GROUP_DOWNLOAD_AND_PLAY :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable items that are not live streams can be downloaded.
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						// Two request codes are drawn from RequestCodes so the play and load
						// PendingIntents do not replace each other, since a PendingIntent's
						// identity includes its request code.
						final int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// The play intent is wrapped in a PendingIntent that the cache service
						// receives for after the download; it carries the track index, player
						// type, playlist id, manager prefix and, when present, the title.
						Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
						if ( currentPlaylist != null ) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264546_PlaylistManager.getActionPrefix());
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
						}
						// A load intent for the saved playlist file goes along so the playlist can
						// be reloaded when playback starts.
						Intent loadIntent = Radio264546_PlaylistManager.createLoadIntent(this, "Radio264546_playlist.json");
						playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( pendingIntent != null ) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay data starts the service.
							if ( audioCacheService != null ) {
							    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
							    Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
						        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
						        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
						        startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio264546");
							return true;
						}
						// When no PendingIntent comes back the user sees an error, and the
						// selection still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case GROUP_DOWNLOAD_NOT_PLAY :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						// Queues the download without autoplay, either directly or through a
						// DOWNLOAD intent with AUTOPLAY false.
						if ( audioCacheService != null ) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
					        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
					        startService(downloadIntent);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD :
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent fallback.
				if ( playlist != null && audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_DELETE_FROM_CACHE :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Groups 14 and 15 both start the selected track and log it like a row tap.
			case GROUP_PLAY_NOW :
			case 15 :
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio264546");
				return true;
			case GROUP_PLAY_PAUSE :
 				// Pause and stop act only when the row is the current track of the playlist the
 				// service holds; for any other row nothing is sent.
 				if ( audioService != null && playlist != null ) {
 					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
 					if ( playlistIsActive && playlist.isCurrentIndex(index) ) {
 						audioService.playerType = 3;
 						audioService.setAutoPlay(false);
 						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
 					}
 				}
 				break;
			case GROUP_PLAY_STOP :
				if ( audioService != null && playlist != null ) {
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
					if ( playlistIsActive && playlist.isCurrentIndex(index) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case GROUP_PLAY_CLEAR : {
				if ( audioService != null && playlist != null ) {
					boolean updateView = false;
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the current track the service stops at once through stopPlayback rather
					// than a stop intent, then the saved progress goes back to 0; for other rows
					// only the progress is reset, which needs the cache service. The list is
					// redrawn only when something changed.
					if ( playlistIsActive && playlist.isCurrentIndex(index) ) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						updateView = true;
						if ( audioCacheService != null ) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
					} else {
						if ( audioCacheService != null ) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							updateView = true;
						}
					}
					if ( updateView ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case GROUP_TRACK_INFO :
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					// The item is kept in pendingItem and the progress dialog shown;
					// onPrepareDialog for that dialog starts the actual lookup.
					if ( audioItem != null ) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default :
				return super.onContextItemSelected(menuItem);
		}
		// Every group that breaks out of the switch reports the selection as handled, including
		// cases where nothing was done.
		return true;
	}

	/**
	 * Builds a share line: the title with any artist, album and year in parentheses, plus the uri
	 * for remote items, or the bare uri when there is no title, wrapped in the listening_to
	 * string. Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B"
	 * and year "1999" without artist gives "Song (B, 1999)"; only a year gives "Song (1999)". A
	 * null item yields the format with an empty text.
	 */
	private String describeItem( AudioItem item ) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) {
							details = details + ", " + album;
						}
						if ( hasYear ) {
							details = details + ", " + year;
						}
					} else if ( !hasAlbum ) {
						if ( hasYear ) {
							details = details + year;
						}
					} else {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For remote items the uri follows the title after a space.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, or gives the
	 * existing adapter the current playlist; then restores the scroll position stored by
	 * savePosition and, when the service is bound, runs any pending autoplay. Returns at once when
	 * the recycler view is missing.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter == null ) {
			adapter = new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio264546);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				((AudioListAdapter)adapter).setPlaylist(playlist);
			}
		}
	    // getPreferences is a file private to this activity, separate from the getPrefs file that
	    // holds the repeat and shuffle modes.
	    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if ( settings != null ) {
			int listPosition = settings.getInt(STATE_LIST_POSITION, 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
			}
		}
		if ( playlist != null && audioService != null ) {
			// A launch track plays instead of track 0 and both flags end cleared; for example with
			// the service stopped and autoPlayTrack 2, track 2 plays and autoPlayTrack becomes -1.
			// Without a launch track and with nothing pending, the method stops before touching
			// the flags.
			if ( autoPlayTrack >= 0 ) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist.
				if ( audioService.isStopped() || audioService.isPaused() && !playlistIsSame ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if ( !autoPlayPending ) {
					return;
				}
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !playlistIsSame ) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * pendingItem and pendingTask track the lookup in progress; the trackInfo strings are what the
	 * info dialog shows and, with the scroll offset and showingTrackInfo, are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Holds the last stream uri whose info request failed with code -3 or -1; volatile so a write
	 * from the lookup's callback is visible to the UI thread that reads it.
	 */
	volatile String	lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * True for a uri that is not null and not the last failing one; onPrepareDialog uses it so a
	 * stream that failed is shown with empty info instead of being queried again.
	 */
	private boolean isNewHtml( String newHtml ) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Clears the pending lookup and posts the dialog update to the UI thread, since it can be
	 * called from a lookup callback. With info, the title becomes the item title, a blank line and
	 * the song title, and the stream block lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line; without info only the title is set. Artist, album and
	 * year stay empty, and the scroll offset restarts at 0.
	 */
	private void showTrackInfo( final AudioItem item, final StreamInfo info ) {
		pendingTask = null;
		pendingItem = null;
		if ( uiHandler != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with StreamInfo.empty().
					if ( info == null || info == StreamInfo.empty() ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String separator = System.getProperty("line.separator");
						// An empty song title leaves just the item title.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
						StringBuilder sizeBuilder = new StringBuilder();
						sizeBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
						sizeBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
						sizeBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
						sizeBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
						sizeBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sizeBuilder.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String html = item.uri;
					isNewHtml(html);
				}
			});
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset; OK and cancel clear showingTrackInfo so a
	 * closed dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		switch ( id ) {
			case DIALOG_TRACK_INFO : {
				final LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = view;
	            AlertDialog.Builder builder = new AlertDialog.Builder(this)
	                               .setTitle(R.string.track_info_dialog_title)
	                               .setView(view);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int whichButton ) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			// Cancelling the progress dialog cancels the lookup, clears the pending state and
			// removes the dialog so the next showDialog builds a new one; with no task running,
			// the pending state is left as it is.
			case DIALOG_GETTING_TRACK_INFO : {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( pendingTask != null ) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);
		switch ( id ) {
			case DIALOG_TRACK_INFO :
		        // Each of the five sections, artist, album, year, stream info and description, is
		        // shown only when its text is non-empty; its heading, divider and text view are
		        // shown or hidden together, and any view that is missing is skipped.
		        if ( showingTrackInfo && trackInfoView != null ) {
		        	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        	if ( titleView != null ) {
		        		// An empty title is replaced by the track_has_no_title string rather than
		        		// hiding the line.
		        		titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		        	}
		        	View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		        	View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
		        	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        	if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
		        		if ( artistHeadingView != null ) {
		        			artistHeadingView.setVisibility(View.VISIBLE);
		        		}
		        		if ( artistDividerView != null ) {
		        			artistDividerView.setVisibility(View.VISIBLE);
		        		}
		        		if ( artistView != null ) {
		        			artistView.setText(trackInfoArtist);
		        			artistView.setVisibility(View.VISIBLE);
		        		}
		        	} else {
		        		if ( artistHeadingView != null ) {
		        			artistHeadingView.setVisibility(View.GONE);
		        		}
		        		if ( artistDividerView != null ) {
		        			artistDividerView.setVisibility(View.GONE);
		        		}
		        		if ( artistView != null ) {
		        			artistView.setVisibility(View.GONE);
		        		}
		        	}
		        	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		        	View albumDividerView = trackInfoView.findViewById(R.id.album_line);
		        	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        	if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
		        		if ( albumHeadingView != null ) {
		        			albumHeadingView.setVisibility(View.VISIBLE);
		        		}
		        		if ( albumDividerView != null ) {
		        			albumDividerView.setVisibility(View.VISIBLE);
		        		}
		        		if ( albumView != null ) {
		        			albumView.setText(trackInfoAlbum);
		        			albumView.setVisibility(View.VISIBLE);
		        		}
		        	} else {
		        		if ( albumHeadingView != null ) {
		        			albumHeadingView.setVisibility(View.GONE);
		        		}
		        		if ( albumDividerView != null ) {
		        			albumDividerView.setVisibility(View.GONE);
		        		}
		        		if ( albumView != null ) {
		        			albumView.setVisibility(View.GONE);
		        		}
		        	}
		        	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		        	View yearDividerView = trackInfoView.findViewById(R.id.year_line);
		        	TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        	if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
		        		if ( yearHeadingView != null ) {
		        			yearHeadingView.setVisibility(View.VISIBLE);
		        		}
		        		if ( yearDividerView != null ) {
		        			yearDividerView.setVisibility(View.VISIBLE);
		        		}
		        		if ( yearView != null ) {
		        			yearView.setText(trackInfoYear);
		        			yearView.setVisibility(View.VISIBLE);
		        		}
		        	} else {
		        		if ( yearHeadingView != null ) {
		        			yearHeadingView.setVisibility(View.GONE);
		        		}
		        		if ( yearDividerView != null ) {
		        			yearDividerView.setVisibility(View.GONE);
		        		}
		        		if ( yearView != null ) {
		        			yearView.setVisibility(View.GONE);
		        		}
		        	}
		        	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        	View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        	if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
		        		if ( shoutcastHeadingView != null ) {
		        			shoutcastHeadingView.setVisibility(View.VISIBLE);
		        		}
		        		if ( shoutcastDividerView != null ) {
		        			shoutcastDividerView.setVisibility(View.VISIBLE);
		        		}
		        		if ( shoutcastView != null ) {
		        			shoutcastView.setText(trackInfoShoutcast);
		        			shoutcastView.setVisibility(View.VISIBLE);
		        		}
		        	} else {
		        		if ( shoutcastHeadingView != null ) {
		        			shoutcastHeadingView.setVisibility(View.GONE);
		        		}
		        		if ( shoutcastDividerView != null ) {
		        			shoutcastDividerView.setVisibility(View.GONE);
		        		}
		        		if ( shoutcastView != null ) {
		        			shoutcastView.setVisibility(View.GONE);
		        		}
		        	}
		        	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		        	View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
		        	TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        	if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
		        		if ( descriptionHeadingView != null ) {
		        			descriptionHeadingView.setVisibility(View.VISIBLE);
		        		}
		        		if ( descriptionDividerView != null ) {
		        			descriptionDividerView.setVisibility(View.VISIBLE);
		        		}
		        		if ( descriptionView != null ) {
		        			descriptionView.setText(trackInfoDescription);
		        			descriptionView.setVisibility(View.VISIBLE);
		        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        			if ( scrollView != null ) {
		        				// The scroll is posted so it runs after the dialog is laid out,
		        				// restoring the offset saved before recreation, or 0 for a new
		        				// dialog.
		        				scrollView.post(new Runnable() {
		        					@Override
		        					public void run() {
		        						scrollView.scrollTo(0, trackInfoScrollY);
		        					}
		        				});
		        			}
		        		}
		        	} else {
		        		if ( descriptionHeadingView != null ) {
		        			descriptionHeadingView.setVisibility(View.GONE);
		        		}
		        		if ( descriptionDividerView != null ) {
		        			descriptionDividerView.setVisibility(View.GONE);
		        		}
		        		if ( descriptionView != null ) {
		        			descriptionView.setVisibility(View.GONE);
		        		}
		        	}
		        }
		        break;
			case DIALOG_GETTING_TRACK_INFO :
				// Live streams query the stream server unless their uri failed before; other items
				// read their tags from an asset or a remote file. Each lookup that runs a task
				// keeps it in pendingTask so the progress dialog can cancel it.
				final AudioItem audioItem = pendingItem;
				if ( audioItem != null ) {
					boolean remote = audioItem.type.isLiveStream();
			        if ( remote ) {
			        	// A uri that failed before gets empty info right away, so the dialog shows
			        	// only the title and description.
			        	if ( isNewHtml(audioItem.uri) ) {
			        		pendingItem = audioItem;
			        		StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
			        			@Override
			        			public void onStreamInfo( StreamInfo info ) {
			        				showTrackInfo(audioItem, info);
			        			}

			        			@Override
			        			public void onError( String url, int code ) {
			        				// A stream whose server has no info is not asked again.
			        				if ( code == -3 || code == -1 ) {
			        					lastBadHtml = url;
			        				}
			        			}
			        		};
			        		StreamInfoTask streamTask = new StreamInfoTask(streamListener);
			        		pendingTask = streamTask;
			        		streamTask.execute(new String[] { audioItem.uri });
			        		return;
			        	}
			        	showTrackInfo(audioItem, StreamInfo.empty());
			        	return;
			        }
			        pendingItem = audioItem;
			        // Fills artist, album and year from the tag lookup, empty when it delivers
			        // null, and shows the info dialog on the UI thread.
			        TrackInfoListener infoListener = new TrackInfoListener() {
			        	@Override
			        	public void onTrackInfo( final TrackInfo info ) {
			        		pendingTask = null;
			        		pendingItem = null;
			        		if ( uiHandler != null ) {
			        			uiHandler.post(new Runnable() {
			        				@Override
			        				public void run() {
			        					removeDialog(DIALOG_GETTING_TRACK_INFO);
			        					trackInfoTitle = audioItem.title;
			        					trackInfoShoutcast = "";
			        					trackInfoArtist = info != null ? info.artist : "";
			        					trackInfoAlbum = info != null ? info.album : "";
			        					trackInfoYear = info != null ? info.year : "";
			        					trackInfoDescription = audioItem.description;
			        					trackInfoScrollY = 0;
			        					showingTrackInfo = true;
			        					showDialog(DIALOG_TRACK_INFO);
			        				}
			        			});
			        		}
			        	}
			        };
		        	if ( audioItem.isAsset() ) {
		            	AssetInfoTask assetTask = new AssetInfoTask(infoListener);
		            	pendingTask = assetTask;
		                try {
		                	String assetPath = audioItem.uri;
		                	String audioFolder = playlist != null ? playlist.folder : null;
		                	// Asset uris are relative to the playlist folder when it has one:
		                	// folder "music" and uri "a.mp3" open "music/a.mp3".
		                	if ( audioFolder != null && !"".equals(audioFolder) ) {
		                		assetPath = audioFolder + "/" + assetPath;
		                	}
			                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
		                    return;
						} catch ( IOException e ) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if ( uiHandler != null ) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, StreamInfo.empty());
									}
								});
							}
							return;
						}
		            }
	            	// Items that are not assets are looked up by their uri in the background.
	            	RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
	            	pendingTask = remoteTask;
	            	remoteTask.execute(new String[] { audioItem.uri });
	            	return;
				} else {
					// Without a pending item there is nothing to look up, so the progress dialog
					// is removed.
					if ( uiHandler != null ) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Request codes for the three sound types, used both as permission request codes and in
	 * pendingPermissionRequest; requestStoragePermission and onRequestPermissionsResult map them
	 * to RingtoneManager types.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * The sound-type request and the track index awaiting permission, both -1 when nothing waits;
	 * they carry the choice across the settings screen and the permission dialog.
	 */
	private int	pendingPermissionRequest	= -1;
	private int pendingPermissionResult = -1;

	/**
	 * Checks in order that external storage is mounted, the index is valid, the item is not a live
	 * stream and, for ringtones only, that the device has telephony, showing a toast that names
	 * the sound type on failure; then SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone( final int trackIndex, final int type ) {
		final String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		AudioItem audioItem = null;
		if ( playlist != null ) {
			if ( playlist.isValidIndex(trackIndex) ) {
				audioItem = playlist.getItem(trackIndex);
			}
			if ( audioItem != null ) {
				if ( audioItem.type.isLiveStream() ) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				}
				if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted and any other value throws
	 * IllegalArgumentException; the callers here pass only those constants.
	 */
	private String getRingtoneTypeName( int type ) {
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

    /**
     * Records the pending request first, because the rationale dialog and
     * onRequestPermissionsResult read it later. When already granted, the sound is set at once and
     * the pending state cleared. Otherwise the system permission dialog is requested, after an
     * explanatory confirm dialog when Android asks for a rationale; declining that confirm dialog
     * clears the pending state.
     */
    private void requestStoragePermission( final int requestCode, final int requestResult ) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = requestResult;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            	String prompt = getString(R.string.file_save_permission_request);
            	showConfirmDialog(prompt,
            			new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio264546.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									default :
										pendingPermissionRequest = -1;
										pendingPermissionResult = -1;
										break;
								}
							}
						},
            			new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								pendingPermissionRequest = -1;
								pendingPermissionResult = -1;
							}
						} );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
        	int type;
			switch ( requestCode ) {
				case REQUEST_RINGTONE :
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(requestResult, type);
					break;
				case REQUEST_NOTIFICATION :
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(requestResult, type);
					break;
				case REQUEST_ALARM :
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(requestResult, type);
					break;
				default :
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionResult = -1;
        }
    }

    /**
     * Asks the user to confirm, then opens the system screen that grants this app write-settings
     * access; its return arrives in onActivityResult under REQUEST_MODIFY_SETTINGS, which resumes
     * with the storage step. Any button other than OK, or cancelling, clears the pending state.
     */
    private void requestWriteSettings( final int requestCode, final int requestResult ) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = requestResult;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_NEGATIVE : {
								pendingPermissionRequest = -1;
								pendingPermissionResult = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE : {
								Intent intent;
								intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.dalroren.radio.al.alam" ) );
								startActivityForResult( intent, REQUEST_MODIFY_SETTINGS );
								break;
							}
							default :
								pendingPermissionRequest = -1;
								pendingPermissionResult = -1;
						}
					}
				},
    			new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingPermissionRequest = -1;
						pendingPermissionResult = -1;
					}
				} );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    			.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
    			.create()
    			.show();
    }

	/**
	 * Kept apart from the sound request codes 1 to 3 so onActivityResult can recognise the
	 * settings screen's return.
	 */
	static final int REQUEST_MODIFY_SETTINGS = 50;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		// The result code is not used; access is checked again with canWriteSettings, and the
		// chain resumes only when a request and a track index are still pending.
		switch ( requestCode ) {
			case REQUEST_MODIFY_SETTINGS :
				if ( canWriteSettings() ) {
	                if ( pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
	                    requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
	                }
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionResult = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result counts, since a single permission is requested; the track
		// index comes from pendingPermissionResult. Pending state is cleared for every request
		// code, granted or not.
		int type;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingPermissionResult, type);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingPermissionResult, type);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingPermissionResult, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

	/**
	 * playlist is the list this screen shows; the view fields are cached lookups, and seekBar and
	 * trackTitleView are reset in onStop and found again lazily.
	 */
	private Playlist	playlist;
	private TrackInfoLoader playbackHolder;
	private int	rotation	= -1;
    private SeekBar seekBar;
	private TextView timeCurrentView;
    private TextView trackTitleView;
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	private ImageButton	stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * Shows pause instead of play only when the caller reports playback and the service holds this
	 * playlist; with a false argument the play button, if found, is made visible. Missing buttons
	 * are looked up again on each call.
	 */
	private void updatePlayButtons( boolean startedExplicitly ) {
		boolean playing = startedExplicitly && isPlayingThisPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
	    	if ( playing ) {
	    		playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
	    	if ( playing ) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
		}
	}

	/**
	 * Both text colours start with the same fixed value and are replaced by applyToolbarColor.
	 */
	private int	textColor		= -536870913;
	private int	textColorAlt	= -536870913;

	/**
	 * The last title text set, kept even when the view is missing; it is saved in instance state
	 * and compared with the no-track string when the player stops.
	 */
	private String statusText;

	private void setTrackTitle( String text ) {
		statusText = text;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText( String text ) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE with a synchronous commit; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toast ) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPrefs();
		if ( settings != null ) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast(toast);
		}
	}

	/**
	 * The shuffle mode is set on this screen's playlist and on whatever playlist the service
	 * holds, which may be another one, then stored under PLAYLIST_MODE, where getPlaylistMode
	 * reads it back.
	 */
	private void	setPlaybackMode( Playlist.ShuffleMode shuffleMode, String toast ) {
		Playlist.ShuffleMode mode = shuffleMode;
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( activePlaylist != null ) {
			activePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if ( settings != null ) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast(toast);
		}
	}

	/**
	 * A named preferences file, reachable from anywhere in the app by that name, unlike the
	 * per-activity getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins; without one the playlist's mode is used, then the service's, and
	 * SEQUENTIAL only when neither exists. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences settings = getPrefs();
		String modeName = settings != null ? settings.getString(PREF_PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if ( mode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			}
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Toast	toast	= null;

	/**
	 * One Toast is reused, so quick repeated messages replace its text instead of queueing new
	 * toasts.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Play hands the service this playlist and asks it to play the current index, or 0 without a
	 * playlist. Previous and next go to the service while it holds this playlist and otherwise
	 * just move the local cursor and redraw. Shuffle toggles between two modes, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick( View view ) {
		Intent intent;
		if ( view == null ) {
			return;
		}
		final int id = view.getId();
		switch ( id ) {
			case R.id.play :
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio264546");
				}
				break;
			case R.id.pause :
                if ( audioService != null ) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;
			case R.id.stop :
				if ( audioService != null ) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev :
				if ( isPlayingThisPlaylist() ) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next :
				if ( isPlayingThisPlaylist() ) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if ( playlist != null ) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle :
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if ( playlistMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat :
				Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( currentRepeatMode ) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
				break;
		}
	}

	/**
	 * Keys in the getPreferences file written by savePosition; STATE_LIST_POSITION is read back by
	 * refreshList.
	 */
	private static final String	STATE_LIST_POSITION		= "listIndex";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_PLAYER_STATE = "playerState";

	/**
	 * Keys in the getPrefs file for the repeat and shuffle modes.
	 */
	private static final String	PREF_REPEAT_MODE		= "REPEAT_MODE";
	private static final String	PREF_PLAYLIST_MODE		= "PLAYLIST_MODE";

	/**
	 * serviceBound is set by onServiceConnected and serviceStarted as soon as a bind is requested;
	 * together they keep onStart and playTrack from binding twice, and onStop resets both after
	 * unbinding.
	 */
	private boolean	serviceBound	= false;
	private boolean	serviceStarted	= false;

	/**
	 * Gates for the context menu entries and their actions; only sharing starts enabled.
	 */
	private boolean	ringtoneAllowed		= false;
	private boolean	notificationAllowed	= false;
	private boolean	alarmAllowed		= false;
	private boolean	shareAllowed		= true;

	private MenuItem refreshMenuItem;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current phase of the blinking time display, flipped by each blinkToggler tick.
	 */
	private boolean titleVisible = false;

	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		// A background of -1 leaves the control bar's colour as it was; the text colour is applied
		// either way.
		if ( background != -1 ) {
			toolbarColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * A text colour of -1 means take it from the toolbar theme, keeping the previous colour when
	 * there is no theme; the alternate colour is the theme's accent, or the text colour without a
	 * theme. The play, pause and stop icons are tinted and the title and time coloured with the
	 * text colour.
	 */
	private void applyToolbarColor( int toolbarTextColor ) {
		if ( toolbarTextColor == -1 ) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = toolbarTextColor;
			}
		} else {
			textColor = toolbarTextColor;
		}
		textColorAlt = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( toolbarTheme != 0 ) {
			textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if ( playButton != null ) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if ( trackTitle != null ) {
			trackTitle.setTextColor(textColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if ( stopButton != null ) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264546_activity_title);

		// The control bar is inflated before the buttons are looked up, since they live in its
		// layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			final View controlsInclude = stub.inflate();
			if ( controlsInclude == null ) {
				stub.setVisibility(View.GONE);
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		// A saved state restores the info dialog fields and refresh flags; restoringTrackInfo is
		// true when the dialog was open or a lookup was pending, which changes the maximum age
		// passed to loadPlaylist below from 86400000 ms to 0.
		if ( savedInstanceState != null ) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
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
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if ( launchIntent != null ) {
			// The AutoPlayTrack extra counts only on first creation; after recreation
			// autoPlayTrack stays -1 so the track is not restarted.
			autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is armed only for a fresh start that did not come from a
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is not already expanding, an expandable playlist is requested from the
		// saved file, with a maximum age of 86400000 ms (24 hours) or 0 while restoring track
		// info, and arrives later by broadcast; otherwise the playlist is built here from the
		// resource arrays and shown at once.
		if ( !Radio264546_PlaylistManager.isExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264546_track_types, R.array.Radio264546_track_files);
			if ( playlistExpandable ) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio264546/radio_playlist_1041433_437239_264546";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
			            this,
			            R.array.Radio264546_track_files,
			            R.array.Radio264546_track_titles,
			            R.array.Radio264546_track_descriptions,
			            R.array.Radio264546_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same one expandPlaylist gives its builder.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While an expansion is running, the flags are recomputed only on a fresh start and
			// the refresh progress is shown if the manager is loading; the playlist arrives later
			// through the receiver.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264546_track_types, R.array.Radio264546_track_files);
				needRefresh = playlistExpandable;
			}
			if ( Radio264546_PlaylistManager.isLoading(this) ) {
				showRefreshAction();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
        	// The display rotation is stored once at creation.
        	rotation = display.getRotation();
        }

        // The first colouring passes -1 so the text colour comes from the toolbar theme;
        // onToolbarSwatchReady may apply another one later.
        applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled, and the references to it and to the bound service
		// are dropped.
		if ( pendingTask != null ) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Released at destroy: onServiceConnected does not start blinking again after a restart.
		blinkToggler.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored on every pause; retainingInstance goes back to false and is
		// set again by onRetainCustomNonConfigurationInstance during a configuration change.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's last status decides: EXPANDED runs the
		// expansion again and SAVED loads the file with the 24-hour maximum age; other statuses
		// change nothing.
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Radio264546_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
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
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);
		// The keys written here must match those read in onCreate. The scroll offset is read from
		// the live dialog view only while the info dialog shows; otherwise it is not written and
		// onCreate falls back to 0.
		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the toolbar with its own icon whenever showShareAction is set, and
		// removed otherwise.
		if ( showShareAction ) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if ( shareMenu != null ) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareMenu != null ) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when the playlist can be refreshed; a progress request made
		// before the menu existed, held in progressWhenReady, is applied now.
		if ( needRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressWhenReady ) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		boolean handled = false;
		// Refresh stores the list position and rebuilds the playlist through the manager. When the
		// service has a track, share uses its now-playing text plus the uri of a remote item;
		// otherwise it describes the playlist's current track, and an empty result falls back to
		// the station name. The shuffle entries leave handled false, so the base class also sees
		// them; repeat entries count as handled only with a playlist.
		switch ( item.getItemId() ) {
			case R.id.refresh :
				savePosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio264546");
				handled = true;
				break;
			case R.id.goto_current_track :
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share : {
				String trackDescription = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ( playingItem != null && playingItem.isRemote() ) {
						if ( trackDescription.length() > 0 ) {
							trackDescription += " ";
						}
						trackDescription += playingItem.uri;
					}
				} else {
					if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						if ( trackDescription.length() == 0 ) {
							trackDescription = describeItem(playlist.getCurrentItem());
						}
					}
				}
				if ( trackDescription.length() == 0 ) {
					trackDescription = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off :
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop :
				if ( audioService != null ) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if ( !handled ) {
			// Items not handled here return the base class's answer.
			if ( super.onOptionsItemSelected(item) ) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's player
	 * state name and current index, using a synchronous commit.
	 */
	private void savePosition() {
		if ( layoutManager != null ) {
			int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( newPosition == RecyclerView.NO_POSITION ) {
				newPosition = 0;
			}
		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if ( settings != null ) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if ( prefsEditor != null ) {
					prefsEditor.putInt(STATE_LIST_POSITION, newPosition);
					if ( playlist != null ) {
						prefsEditor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						int state = playlist.getCurrentIndex();
						prefsEditor.putInt(STATE_CURRENT_TRACK, state);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with player type 3 and is skipped when a bind is done or
		// already requested; onServiceConnected finishes the setup.
		if ( !serviceBound && !serviceStarted ) {
			serviceStarted = true;
			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, so a second onStart
		// without onStop does not register it twice; onStop unregisters and clears them.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date when the service is already bound; a fresh bind does this
		// in onServiceConnected instead.
		syncPlayerState();
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when
	 * trackTitleView is null, which is why playTrack and onStop clear it. A position of -1 shows
	 * 0:00, and while playing, any update queued on the time view is removed before a new one is
	 * posted for 1000 ms later.
	 */
	private void syncPlayerState() {
		if ( audioService != null ) {
			if ( isPlayingThisPlaylist() ) {
				if ( audioService.hasTrack() ) {
					if ( trackTitleView == null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String text = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTimeText(text);
					if ( audioService.isPlaying() ) {
						if ( timeCurrentView != null ) {
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					String text = "0:00";
					setTimeText(text);
				}
				updatePlayButtons(audioService.isPlaying());
		    }
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if ( playlistExpandable && !Radio264546_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}
		// The cache sync task is cancelled and released so it cannot redraw a stopped screen.
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both bind flags so the next onStart binds again.
		if ( serviceBound ) {
	    	unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Progress updates may be queued on either view, so both are cleared.
		if ( seekBar != null ) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
        // Cached views are dropped and looked up again after a restart; dropping trackTitleView
        // also lets syncPlayerState set the title again.
        trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Seeds the manager's shared playlist with a list built from the path and modes, then starts
	 * an EXPAND request that names the resource arrays and the save file and asks for a save after
	 * expanding; the refresh progress shows until the EXPANDED broadcast, an ERROR with
	 * ERROR_EXPANDING or onStop hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264546_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio264546/radio_playlist_1041433_437239_264546";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The builder gets no fromResources call here, unlike the direct build in onCreate.
		Radio264546_PlaylistManager.setSharedPlaylist(builder.build());

		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264546_track_files);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264546_track_titles);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264546_track_descriptions);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264546_track_types);
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264546_playlist.json");
		expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * The manager takes the list to save from its static shared playlist, so that is set before
	 * the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.SAVE", null, this, Radio264546_PlaylistManager.class);
		saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264546_playlist.json");
		Radio264546_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * autoPlayTrack holds a launch-requested track index or -1, and autoPlayPending asks for track
	 * 0 once on a fresh start; whichever of refreshList and onServiceConnected first sees both the
	 * service and the playlist uses and clears them.
	 */
	private int		autoPlayTrack	= -1;
	private boolean	autoPlayPending;

	private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
            // The service comes from the binder's serviceReference; the cast expects the binder to
            // be a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
			syncPlayerState();
		    // A paused playback of this playlist stops the blinking time display.
		    if ( audioService != null &&
	    			isPlayingThisPlaylist() &&
	    			audioService.getState() == AudioService.PlaybackState.Paused ) {
	    		if ( blinkToggler != null ) {
	    			blinkToggler.stop();
	    		}
	    	}
		    if ( playlist != null && audioService != null ) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one gets this one; a service already
				// holding the same playlist keeps its object, which this screen and its adapter
				// adopt so both share one instance. A service holding another playlist is left
				// alone here.
				if ( activePlaylist == null || activePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					boolean playlistIsSame = playlist.isSamePlaylist(activePlaylist);
                    if ( playlistIsSame ) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            ((AudioListAdapter)adapter).setPlaylist(activePlaylist);
                        }
                    }
				}
				// The launch track takes priority over the default autoplay of track 0. Both flags
				// are cleared so autoplay happens only once. As in refreshList, it plays only when
				// the service is stopped, or paused on a different playlist.
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlistIsSame;
				if ( autoPlayTrack >= 0 ) {
					if ( mayPlay ) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					if ( mayPlay ) {
						playTrack(0);
					}
	                autoPlayPending = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

	private boolean	cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect the cache service is given its file name and asked to load Radio264546_cache.dat;
	 * a disconnect clears cacheBound and playbackHolder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected( ComponentName className,
            IBinder serviceBinder ) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            String logPath = "Radio264546_cache.dat";
            audioCacheService.requestLoad(logPath);
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            playbackHolder = null;
        }
    };

	private boolean	retainingInstance;
	private AudioService	audioService;

	private boolean	playlistExpandable;
	private boolean	needRefresh;

 	private boolean	showShareAction = true;

	private CacheSyncTask cacheTask;

	/**
	 * True only when a service is bound, this screen has a playlist and isSamePlaylist matches the
	 * service's playlist; most playback UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; lookup
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler uiHandler = new Handler();

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
        }
        return true;
    }

	private boolean	hasTelephony() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on devices
		// without a phone radio, gives false.
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it, and the flag is saved in instance state.
	 */
	private boolean	progressWhenReady;

	private void hideRefreshAction() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise
	 * progressWhenReady queues the request. After an expansion progressWhenReady is false.
	 */
	private void showRefreshAction() {
		boolean queueProgress = refreshMenuItem == null;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = queueProgress;
	}

	/**
	 * Updates the time, and the seek bar when present, then reschedules itself 1000 ms later on
	 * the seek bar, or on the time view without one, while the service plays; once playback stops
	 * it does not post again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
				    int position = audioService.getPosition();
				    if ( position != -1 ) {
				        setTimeText(TimeFormatter.format(position));
				    } else {
				        setTimeText("0:00");
				    }
				    if ( audioService.isPlaying() ) {
				        timeCurrentView.postDelayed(progressUpdater, 1000);
				    }
				}
			}
		}
	};

	/**
	 * Each tick flips the time display between visible and invisible.
	 */
	private BlinkTimer blinkToggler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( timeCurrentView != null ) {
                if ( titleVisible ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as its
	 * maximum age; the receiver's LOADED and NOT_LOADED branches adopt the result or start an
	 * expansion.
	 */
	private void loadPlaylist( long maxAge ) {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264546.PlaylistManager.action.LOAD", null, this, Radio264546_PlaylistManager.class);
        final String filename = "Radio264546_playlist.json";
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

}
