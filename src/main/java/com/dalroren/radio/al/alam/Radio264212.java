/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through AudioService, which it binds in onStart and unbinds in onStop. The playlist is
 * either built at once from resource arrays or requested from Radio264212_PlaylistManager, whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts hand it over through a static slot. When the
 * service already holds the same list, the activity adopts the service's instance so both share
 * one current index and player state. Local broadcasts from the service update the title, time,
 * seek bar and buttons, but only while the service is on this list. A per-row context menu offers
 * track info (fetched by background tasks behind a progress dialog), sharing, and setting a
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * while further menu cases manage downloads through AudioCacheService.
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

/**
 * This activity displays a playlist of Radio264212 audios with playback controls.
 */
public class Radio264212 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {
  /**
   * The same file name is passed to the playlist manager for load, save and expand, and is also
   * used for the load intent attached to download-and-play, so all of these act on one saved file.
   */
  private static final String PLAYLIST_FILENAME = "Radio264212_playlist.json";
  /**
   * Path given to every PlaylistExpander built here, both for the synchronous build in onCreate
   * and for the expansion request in expandPlaylist.
   */
  private static final String PLAYLIST_PREFIX = "Radio264212/radio_playlist_1041433_437239_264212";

  /** Maximum age of a saved playlist: one day. */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /** Dialog ids. */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * These ids go through the showDialog/removeDialog API: onCreateDialog builds a dialog once per
   * id, onPrepareDialog runs on every show, and removeDialog discards the built dialog so the next
   * showDialog creates a fresh one.
   */
  private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

  /** Permission and activity request codes. */
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * Request codes 1 to 3 have two jobs: requestRingtonePermission maps them to a RingtoneManager
   * sound type, and they are reused as the runtime-permission request code, so
   * onRequestPermissionsResult can tell which sound to set.
   */
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Kept apart from 1 to 3 because this code comes back through onActivityResult from the system
   * write-settings screen, not through the permission callback.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Registers and unregisters the three receivers in onStart and onStop; broadcasts sent this way
   * stay inside the app process.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * serviceBound is set by the connection callback; serviceBinding marks a bind request in flight,
   * so onStart does not issue a second bindService while the first is still connecting. onStop
   * resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Autoplay requests wait here until both the service and the playlist exist. autoPlayTrack holds
   * the index from the AutoPlayTrack intent extra (-1 for none); autoPlayPending asks for track 0
   * on a fresh launch that did not come from a notification. onServiceConnected or
   * refreshPlaylistView, whichever first sees both ready, consumes and clears them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /** Pending ringtone action. */
  private int pendingPermissionRequest = -1;
  /**
   * Request code and track index carried across the permission round trips (system settings
   * screen, rationale dialog, runtime prompt); -1 in either means nothing is pending, and each
   * outcome path puts both back to -1.
   */
  private int pendingPermissionTrack = -1;

  /** Stream/Download player. */
  private PlayerType playbackType = PlayerType.STREAM;

  /** Recycler view. */
  protected RecyclerView recyclerView;
  /**
   * Besides laying out rows, the layout manager supplies the first fully visible row for
   * savePlaybackState and performs the restore scroll in refreshPlaylistView.
   */
  protected LinearLayoutManager layoutManager;

  /** Service binding. */
  private AudioService audioService;
  /**
   * audioService is taken from the binder's serviceReference on connect and only set to null in
   * onDestroy, so after onStop it still points at the earlier instance until the next connection
   * replaces it.
   */
  private AudioServiceReceiver audioReceiver;

  /** Callback for service binding, passed to bindService(). */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to AudioService, cast the IBinder and get AudioService instance
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      // The controls are refreshed before the playlist reconciliation below, so this first refresh
      // reflects whatever list the service already held.
      serviceBound = true;

      // Do updates that may have been too early before service was bound.
      refreshPlayerUi();
      // onStop stopped the blink timer, and no Paused broadcast repeats an existing state, so a
      // track already paused on this list restarts the blinking here.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Associate active playlist with new service
      if (playlist != null && audioService != null) {
        // Get the playlist that the service is maintaining
        Playlist playlistFromService = audioService.getPlaylist();
        // Three cases: the service holds the same list, and its instance is adopted; it holds
        // nothing or an empty list, and it is given ours; or it holds a different non-empty list,
        // which is left alone so playback started from another screen is not replaced.
        if (playlistFromService != null && playlistFromService.size() != 0) {
          // The service has an active playlist. If it's the same as the one in this activity, use it.
          if (playlist.isSamePlaylist(playlistFromService)) {
            // From here the activity, the adapter and the service share one Playlist object, so a
            // current-index or state change made by the service shows up in this screen's rows
            // without copying.
            playlist = playlistFromService;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromService);
            }
          }
        } else {
          // The service has no active playlist. Associate our active playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Play a pending track now, as in refreshPlaylistView only if the service is stopped, or
        // paused on another list.
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // sameList is computed after the association above, so it is true when the service has
        // just received our list. Since && binds tighter than ||, a track starts only if the
        // service is stopped, or is paused on a different list; a list already paused here is not
        // restarted. The request is cleared whether or not it played.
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

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until the next connection or
      // onDestroy.
      serviceBound = false;
    }
  };

  /** Audio cache service bindings. */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private TrackInfoLoader pendingInfoLoader;

  /** Callback for service binding, passed to bindService(). */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // Once bound, the cache service first gets selectFile and then requestLoad with this
      // screen's cache file; cacheBound tells other code the instance can be used.
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio264212_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Losing the cache service also drops any pending track-info loader that depended on it.
      pendingInfoLoader = null;
    }
  };

  /** For blinking the time text during pauses and buffering. */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips visibility; timeBlinkVisible starts false, so the first tick hides the
      // time and the second shows it again. Code that stops the timer also forces the view
      // VISIBLE, since a stop can land on the hidden phase.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  private boolean timeBlinkVisible = false;

  /** View widget for displaying the current playing time. */
  private TextView timeCurrentView;

  /** View widget for displaying the current playing track. */
  private TextView trackTitleView;

  /** Play button. */
  private ImageButton playButton;

  /** Pause button. */
  private ImageButton pauseButton;

  /** Stop button. */
  private ImageButton stopButton;

  /** Seek bar. */
  private SeekBar seekBar;

  /** Alarm settings. */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  /** Share settings. */
  private boolean showShareAction = true;
  private boolean shareEnabled = true;

  /**
   * Passed to StationNames.getName to build the fallback share text when no track text is
   * available.
   */
  int listeningToIconId = -1;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean enabled = true;

  /** Used for loading playlist. */
  private MenuItem refreshMenuItem;
  /**
   * progressWhenReady remembers a refresh that began before the options menu existed; needRefresh
   * decides whether the refresh item stays in the menu; playlistExpandable says the list comes
   * from the playlist manager instead of being built inline. All three survive recreation through
   * the saved-instance bundle.
   */
  private boolean progressWhenReady;
  private boolean needRefresh;
  private boolean playlistExpandable;

  /** Status text, saved and restored. */
  private String statusText;

  /** A toast for single-instance display. */
  private Toast toast = null;

  /** Colors. */
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;
  private int toolbarColor;

  /** Track info dialog. */
  boolean showingTrackInfo = false;
  /**
   * Everything the track-info dialog renders lives in these fields: the lookup callbacks write
   * them, onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be
   * rebuilt after rotation. trackInfoItem is non-null only while a lookup is pending, and
   * trackInfoTask holds that lookup so it can be cancelled.
   */
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Holds the html of the last stream-info error with code -3 or -1; isNewLastBad compares a
   * stream uri with it before a new lookup is started.
   */
  volatile String lastBadHtml;
  /**
   * Scroll offset of the description in the track-info dialog, captured in onSaveInstanceState and
   * reapplied in onPrepareDialog; each new result resets it to 0.
   */
  int trackInfoScrollY;

  /**
   * Created on the activity's thread, so posted runnables run on the main thread after the current
   * callback returns; used to defer dialog removal and display.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /** Cache sync. */
  final class CacheSyncTask extends AsyncTask {
    /**
     * A background pass that reconciles the cache record of each playlist item with the files on
     * disk, the network type and the playback state. It reads everything through activity and
     * returns whether any record changed, so onPostExecute redraws the list only when needed.
     */
    Radio264212 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Set true whenever a record is modified and returned boxed as the task's result.
      boolean changed = false;
      final Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        // The network type is read once per pass, so a network change during the loop only shows
        // in the next pass.
        final boolean onWifiNetwork = NetworkState.isWifi();
        final boolean onCellular = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          Playlist playlistFromService = activity.audioService.getPlaylist();
          // When the service plays another list, playingItem is AudioItem.empty(), and the
          // playing-item branches below are also guarded by playlistsMatch.
          boolean playlistsMatch = activity.playlist.isSamePlaylist(playlistFromService);
          AudioItem playingItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          // isCancelled is checked for each item, so a cancel from onStop ends the pass between
          // items instead of finishing the whole list.
          for (int i = 0; i < n && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isPlayingItem = item.isSameAs(playingItem);
              // CacheItem
              if (activity.audioCacheService.containsItem(fromUri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // A cached flag is kept only when on wifi and the file still exists; otherwise it
                // is cleared. For example, the same item checked on cellular loses its flag even
                // though the file is present.
                if (cacheItem.cached) {
                  if (!onWifiNetwork || !activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.markCached(fromUri, false);
                    changed = true;
                  }
                } else {
                  // A finished download that is not yet flagged becomes cached when on wifi with
                  // its file present; otherwise the record goes back to NONE. Both outcomes count
                  // as a change.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // If on wifi, check that cache file exists.
                    if (onWifiNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                      activity.audioCacheService.markCached(fromUri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // Queued entries are resubmitted while downloads are allowed on the current
                // network, but not for live streams or items that cannot be downloaded.
                if (onCellular && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                           cacheItemState == CacheItem.CacheState.STREAMING) {
                  // An entry still marked PLAYING or STREAMING is reset to STOPPED when it is no
                  // longer the service's current item or the service is on another list.
                  if (!playlistsMatch || !isPlayingItem) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // Current playing or streaming item
              if (playlistsMatch && isPlayingItem) {
                // The item is playing
                if (activity.audioService.isPlaying()) {
                  // For the service's current item on this list, the record mirrors the player:
                  // STREAMING or PLAYING while playing, PAUSED while paused; any other state
                  // leaves it unchanged.
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the file and network part runs: cached entries with
          // their file on wifi are skipped, other cached entries lose the flag, and DOWNLOADED
          // entries are flagged or reset to NONE, each counting as a change.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              // CacheItem
              if (activity.audioCacheService.containsItem(fromUri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (onWifiNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.markCached(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // If on wifi, check that cache file exists.
                  if (onWifiNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.markCached(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object resultObj) {
      // The list is redrawn only when the pass was not cancelled and changed at least one record.
      Boolean result = (Boolean)resultObj;
      if (!isCancelled() && result) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private CacheSyncTask cacheSyncTask;

  /** For updating the time display. */
  private Runnable timeUpdater = new Runnable() {
    @Override
    public final void run() {
      // Each run reads the position, with -1 meaning none and shown as 0:00, then reposts itself
      // one second later only while playing, so the chain ends by itself on pause or stop. Callers
      // remove pending runs before posting so a single chain runs.
      if (audioService != null) {
        if (seekBar != null) {
          int time = audioService.getPosition();
          if (time != -1) {
            seekBar.setProgress(time);
            setTimeText(TimeFormatter.format(time));
          } else {
            seekBar.setProgress(time);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(timeUpdater, 1000L);
          }
        } else {
          // Without a seek bar only the text is updated, and the repost goes through the time view
          // instead.
          int time = audioService.getPosition();
          if (time != -1) {
            setTimeText(TimeFormatter.format(time));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(timeUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio264212_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the system settings screen returns, canWriteSettings decides the result rather than
    // resultCode. Granted with a pending action, the flow continues to the storage-permission step
    // with the same request and track; not granted, the pending action is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    // One listener serves play, pause, stop, previous, next and the shuffle and repeat indicators,
    // told apart by view id.
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play first hands this list to the service, so pressing it switches the service to this
        // screen's list; the track sent is the list's current index, or 0 when there is no
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264212");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the service plays this list, previous and next go through the service so playback
      // follows; otherwise only the local cursor moves and the adapter redraws to mark the new
      // current row.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // SEQUENTIAL turns into SHUFFLE; any other mode turns back into SEQUENTIAL, each with a
      // toast.
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
      // counts as OFF, so the first tap then selects ONE_TRACK.
      switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
      case OFF:
        // Repeat one.
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        // Repeat all.
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        // Do not repeat.
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as -1, are ignored; any other index goes to playTrack and is logged
    // as a play event.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio264212");
  }

  /**
   * These constants are used as menu group ids, and each entry's item id carries the playlist
   * position, which onContextItemSelected reads back as itemId to find the track.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_RESUME = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
  private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // No entries are added for a missing playlist or a position that is no longer valid.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires isCellularPhone; notification, alarm and share entries
    // depend only on their own flags.
    if (ringtoneEnabled && isCellularPhone()) {
      contextMenu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      contextMenu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // This is a base-class method, so if it's not for us we need to pass it up.
    int itemId = item.getItemId();
    // An item id of -1 cannot be a playlist position, so such items go to the base class
    // unchanged.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    case CONTEXT_MENU_RINGTONE:
      if (ringtoneEnabled) {
        // Each sound type needs WRITE_SETTINGS first on API 23 and later; without it the user is
        // sent through requestWriteSettingsPermission, and onActivityResult later resumes with the
        // same request code and track.
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_SET_RINGTONE, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
        }
      }
      break;

    case CONTEXT_MENU_NOTIFICATION_SOUND:
      if (notificationSoundEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
        }
      }
      break;

    case CONTEXT_MENU_ALARM_SOUND:
      if (alarmSoundEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQUEST_SET_ALARM_SOUND, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
        }
      }
      break;

    case CONTEXT_MENU_SHARE:
      {
        Intent shareIntent = null;
        if (shareEnabled) {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              final String message = buildListeningToText(audioItem);
              // buildListeningToText wraps its text in the listening_to string, so the
              // station-name fallback is used only when that result comes out empty.
              if (message.length() == 0) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                                     StationNames.getName(this, listeningToIconId)));
              } else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              }
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      }
      break;

    // The item is stored before showDialog because onPrepareDialog reads trackInfoItem to choose
    // and start the lookup; with no item there, the wait dialog is just removed.
    case CONTEXT_MENU_TRACK_INFO:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          selectedItem.type.isLiveStream();
          trackInfoItem = selectedItem;
          showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
        }
      }
      break;

    case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          // Request codes come from RequestCodes.next(); the system ignores extras when matching
          // PendingIntents, so play intents for different tracks are kept apart only by differing
          // request codes.
          final int requestCode = RequestCodes.next();
          final Playlist playlistForPendingIntent = playlist;
          String title = selectedItem.title;
          Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
              AudioService.class);
          playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
          if (playlistForPendingIntent != null) {
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlistForPendingIntent.id);
          }
          playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
              Radio264212_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
          }
          // A PendingIntent that loads this list's saved file travels with the play intent as an
          // extra, together with the playlist id and the manager's action prefix.
          Intent loadIntent = Radio264212_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoPlayIntent != null) {
            // When bound, the cache service gets the download and the autoplay PendingIntent
            // directly; otherwise the same data goes in a DOWNLOAD intent that starts the service.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
            } else {
              // Queue the download to play later. We need to tell the service to start or it'll be stopped when we
              // unbind.
              Intent dlIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              dlIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
              dlIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
              dlIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(dlIntent);
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            // Leaving the switch here skips the analytics event when no PendingIntent was made;
            // the method still returns true.
            break;
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio264212");
        }
      }
      break;

    case CONTEXT_MENU_PLAY:
    case CONTEXT_MENU_RESUME:
      {
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264212");
        break;
      }

    case CONTEXT_MENU_DOWNLOAD:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        // Live streams and items that cannot be downloaded are skipped without any message.
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.queueDownload(selectedItem.uri);
          } else {
            // Queue the download. We need to tell the service to start or it'll be stopped when we unbind.
            Intent dlIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
            startService(dlIntent);
          }
        }
      }
      break;

    case CONTEXT_MENU_CANCEL_DOWNLOAD:
      if (playlist != null && audioCacheService != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          audioCacheService.cancelDownload(selectedItem.uri);
        }
      }
      break;

    case CONTEXT_MENU_PAUSE:
      // Pause and stop act only when the chosen row is the service's current track on this same
      // list; other rows do nothing.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(itemId)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;

    case CONTEXT_MENU_STOP:
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(itemId)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;

    case CONTEXT_MENU_RESET_PROGRESS:
      {
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          // The service's current track on this list is stopped first and then has its stored
          // progress set to 0; any other track only gets the progress reset, which needs the bound
          // cache service. The list is redrawn only if a reset happened.
          if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(itemId), 0);
            }
            progressReset = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(itemId), 0);
              progressReset = true;
            }
          }
          if (progressReset) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

    case CONTEXT_MENU_DELETE_DOWNLOAD:
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteItem(selectedItem.uri);
          } else {
            Intent dlIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
            startService(dlIntent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }
    // Each handled group consumes the event with true, even when a guard skipped the action.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio264212_activity_title);
    // With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout
    // instead of taking one from the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if not yet set, and all three use this activity's onClick.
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
    // Fixed size lets the RecyclerView skip measuring itself again when adapter contents change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean orientationChanged = false;
    // When the track-info dialog was open or a lookup was pending, orientationChanged becomes
    // true, and the playlist is then requested with maximum age 0 instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      orientationChanged = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        orientationChanged = true;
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
    // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay it; a
    // launch from a notification does not request track 0.
    final Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // If the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the list, and the refresh progress is shown only while expanding.
    if (!Radio264212_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio264212_track_types, R.array.Radio264212_track_files);
      if (playlistExpandable) {
        // Load the playlist from the manager.
        needRefresh = true;
        loadPlaylist(orientationChanged ? 0L : MAX_PLAYLIST_AGE_MILLISECS);
      } else {
        // Load playlist synchronously.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // A non-expandable list is built here from the four resource arrays with automatic source,
        // the saved shuffle mode, repeat off and the class name as id. refreshPlaylistView runs at
        // once, but the service is bound only in onStart, so autoplay waits for
        // onServiceConnected.
        playlistExpander.path = PLAYLIST_PREFIX;
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
            R.array.Radio264212_track_files, R.array.Radio264212_track_titles,
            R.array.Radio264212_track_descriptions, R.array.Radio264212_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio264212_track_types, R.array.Radio264212_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio264212_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Setup volume control buttons to only adjust music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up ads.
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 tells applyToolbarColor to read the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      {
        // The inflated view is kept so onPrepareDialog can fill its fields each time the dialog is
        // shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and
                // onSaveInstanceState stop treating the dialog as open.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;

    case DIALOG_WAIT_FOR_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the wait dialog cancels the lookup, clears its item and removes the
            // dialog so the next request builds a new one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
      }
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // When showShareAction is set, share is pinned as an always-visible toolbar action with a
    // share icon; otherwise the entry is removed.
    if (showShareAction) {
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
    // The refresh entry exists only while needRefresh is true; if a refresh began before the menu
    // was built, its progress view is expanded now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshAction();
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
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled and the service reference dropped before the activity goes
    // away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.refresh:
      {
        // The visible row and player state are saved before expanding, so refreshPlaylistView can
        // scroll back once the new list arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio264212");
        handled = true;
      }
      break;

    case R.id.share:
      {
        String message = "";
        // The share text is chosen in order: the service's now-playing text (unless it equals
        // no_track), plus the uri of a remote current item; else this list's current item through
        // buildListeningToText; else the station name. For example, text "Live" with remote uri U
        // gives listening_to("Live") followed by a space and U.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = buildListeningToText(audioItem);
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, StationNames.getName(this, listeningToIconId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
      }
      break;

    // The shuffle entries leave handled false, so the base class result decides the return value.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    default:
      break;
    }

    // Items not handled here go to the base class; its true is returned, otherwise handled.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved at each pause so the list position and current track survive being sent to the
    // background.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_WAIT_FOR_TRACK_INFO:
      // A local copy captured by the callbacks below, which keep using it after trackInfoItem is
      // cleared.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        // For a live stream the stream info is queried unless isNewLastBad rejects this uri, in
        // which case the dialog is shown at once with empty info.
        if (audioItem.type.isLiveStream()) {
          if (isNewLastBad(audioItem.uri)) {
            trackInfoItem = audioItem;
            StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
              @Override
              public void onStreamInfo(final StreamInfo info) {
                // On success the lookup state is cleared, showTrackInfo posts the filled dialog,
                // and removeDialog dismisses the wait dialog.
                trackInfoTask = null;
                trackInfoItem = null;
                showTrackInfo(audioItem, info);
                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
              }

              @Override
              public void onError(final String html, int code) {
                // A stream whose server has no info is not asked again.
                if (code == -3 || code == -1) {
                  // The stored html is what isNewLastBad later compares uris with.
                  lastBadHtml = html;
                }
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{ audioItem.uri });
          } else {
            showTrackInfo(audioItem, StreamInfo.empty());
          }
        } else {
          trackInfoItem = audioItem;
          // For files and remote tracks, the callback takes the title and description from the
          // item and artist, album and year from TrackInfo, using empty strings when info is null,
          // then swaps the wait dialog for the info dialog.
          TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onTrackInfo(final TrackInfo info) {
              trackInfoTask = null;
              trackInfoItem = null;
              trackInfoTitle = audioItem.title;
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = audioItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // Asset paths are relative to playlist.folder when it is set. For example, folder
          // "audio" and URI "a.mp3" open "audio/a.mp3".
          if (audioItem.isAsset()) {
            // The asset is opened here on the main thread and its descriptor handed to the task.
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String fromUri = audioItem.uri;
              String filePath = playlist != null ? playlist.folder : null;
              if (filePath != null && !"".equals(filePath)) {
                fromUri = filePath + "/" + fromUri;
              }
              AssetFileDescriptor fd = getAssets().openFd(fromUri);
              assetInfoTask.execute(new AssetFileDescriptor[]{ fd });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              // On failure the lookup is cleared and the wait dialog is removed in a posted step,
              // after onPrepareDialog has returned.
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{ audioItem.uri });
          }
        }
      } else {
        // With no pending item, for example after a restore, the wait dialog is removed in a
        // posted step.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
            }
          });
        }
      }
      break;

    case DIALOG_TRACK_INFO:
      // Fields come from the trackInfo strings; each section's heading, divider and text are shown
      // or hidden together depending on whether the value is non-empty, and an empty title shows
      // track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out; ScrollView clamps
              // scrollTo to its content, so scrolling earlier could land short.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code picks the sound type and pendingPermissionTrack, saved before the prompt,
    // gives the track; the pending state is cleared after any result, granted or not.
    switch (requestCode) {
    case REQUEST_SET_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case REQUEST_SET_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case REQUEST_SET_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For a manager-backed list, returning to the screen acts on the manager's last status:
    // EXPANDED starts a new expansion, SAVED reloads the saved file if it is less than a day old.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio264212_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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

  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The pending lookup item is saved so onCreate can tell a lookup was running and restart the
    // wait flow.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live only while the dialog is showing; otherwise the last stored
    // value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player-type preference is read again on every start.
    playbackType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService
    if (!serviceBound && !serviceBinding) {
      // The flag blocks another bind until this one connects; BIND_AUTO_CREATE creates the service
      // if needed, and the START intent with player type 3 is the one passed to the service on
      // bind.
      serviceBinding = true;
      final Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
          AudioService.class);
      bindIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Create and register a receiver for AudioService events
    if (audioReceiver == null) {
      // Each receiver is created only when absent, and onStop sets them back to null, so each
      // start registers every receiver once.
      IntentFilter audioFilter =
          new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    // Ringtone receiver
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    // Playlist manager
    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter(
              "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // On a restart audioService still holds the earlier instance, so the controls can refresh
    // before the new connection arrives.
    refreshPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // A manager-backed list is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio264212_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      // The cache pass is cancelled so it does not redraw the list after the screen stops.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Blinking resumes from onServiceConnected when the service is bound again while paused.
    blinkTimer.stop();

    if (seekBar != null) {
      seekBar.removeCallbacks(timeUpdater);
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(timeUpdater);
    }

    // Dropping trackTitleView makes refreshPlayerUi write the title again on the next start;
    // seekBar is looked up again on the next Stopped broadcast.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    // -1 means no swatch color, so only the text color is applied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
      if (audioControls != null) {
        audioControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private boolean isCellularPhone() {
    final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
    // telephony, returns false.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Shows the refresh progress, or remembers to show it once the menu item is ready. */
  private void updateRefreshAction() {
    // Before the menu item exists, the request is remembered and onCreateOptionsMenu expands the
    // item later.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void refreshPlayerUi() {
    // The controls are touched only while the service is on this list; the time shows 0:00 with no
    // track or position -1, and the updater chain restarts while playing.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is written only after the view reference was dropped (onStop, playTrack), so
        // titles set by broadcasts are not overwritten on each refresh.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int time = audioService.getPosition();
        if (time != -1) {
          setTimeText(TimeFormatter.format(time));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Pending runs are removed before posting so only one timeUpdater chain runs.
          timeCurrentView.removeCallbacks(timeUpdater);
          timeCurrentView.postDelayed(timeUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row, or 0 when there is none (-1), for example with an empty list.
      // It goes to this activity's own preferences with the player state and current index, and
      // commit writes it at once.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // False when either side is missing; otherwise isSamePlaylist decides whether the service is
    // on this list.
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean cacheFileExists(String fileName) {
    // A null or empty file name counts as no file, so no path lookup is made.
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
    // Lookup state is cleared at once, while the dialog work is posted to the handler and runs on
    // the main thread after the current callback.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
          String shoutcastText = "";
          // StreamInfo.empty() is compared by reference, so only that shared instance is treated
          // as empty here.
          if (info != null && info != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line and the
            // song title; for item "Station" and song "Song" that gives three lines: Station, an
            // empty line, Song.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                audioItem.title + eol + eol + info.getSongTitle() : audioItem.title;
            // The stats text lists, one per line: online or offline (status non-zero counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            StringBuilder shoutcastBuilder = new StringBuilder();
            shoutcastBuilder.append(getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                Integer.valueOf(info.peakListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                Integer.valueOf(info.maxListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                Integer.valueOf(info.bitrate)));
            shoutcastText = shoutcastBuilder.toString();
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewLastBad(audioItem.uri);
        }
      });
    }
  }

  /**
   * The mode goes to this list, the service's list (possibly the same object) and the
   * PLAYLIST_MODE preference, which getPlaylistMode reads first. A toast is shown only for a
   * non-empty message; menu items pass null.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    final Playlist audioServicePlaylist = audioService != null ?
        audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The repeat mode goes through the service's setter, onto the local list and into the
   * REPEAT_MODE preference; a toast follows only for a non-empty message.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private boolean isNewLastBad(String index) {
    // True for any non-null uri other than the stored lastBadHtml; a null uri never counts as new.
    return index != null && !index.equals(lastBadHtml);
  }

  /** Updates the UI depending on track and playback state. */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    // Exactly one of play and pause is visible: pause only while playing and the service is on
    // this list.
    boolean override = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (override) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (override) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private boolean canWriteSettings() {
    // Below API 23 no runtime check exists for writing settings, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share clickListener, which tells them apart by its which argument; back or a
    // touch outside goes to cancelListener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick successive calls replace its text instead of queueing
      // separate toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /** Returns the saved playlist mode, else the mode in the playlist, the mode in the service, or sequential. */
  private Playlist.ShuffleMode getPlaylistMode() {
    final SharedPreferences prefs = getPrefs();
    // A saved name takes priority; valueOf throws IllegalArgumentException for a name that is not
    // a ShuffleMode constant. Without one, the mode falls back to this list's, then the service's,
    // then SEQUENTIAL.
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the activity's own getPreferences file used for
    // scroll and player state.
    return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The list shown here and, while attached, the same object the service plays; replaced when the
   * manager broadcasts a loaded or expanded list.
   */
  private Playlist playlist;

  private void loadPlaylist(long maxAge) {
    // The load runs in the manager service; the outcome comes back as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and the latter starts an expansion.
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.action.LOAD", null, this,
        Radio264212_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.action.SAVE", null, this,
        Radio264212_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The list is handed over through the manager's static slot before the service starts, since
    // the intent carries only the file name.
    Radio264212_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    // The manager is seeded with a list configured like the synchronous one in onCreate, while the
    // resource arrays travel as ids. Saving after expansion is requested here, so the EXPANDED
    // handler does not save.
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio264212_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = PLAYLIST_PREFIX;
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.id = getClass().getName();
    Radio264212_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio264212_track_files);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio264212_track_titles);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio264212_track_descriptions);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio264212_track_types);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
    // hides it.
    updateRefreshAction();
  }

  /** Hands a newly loaded playlist to the service, keeping the current track where possible. */
  private void attachPlaylistToService(Playlist newPlaylist) {
    // Nothing happens without a service or a new list; if the service has no list, the new one is
    // set directly without carrying a track or state.
    if (audioService != null && newPlaylist != null) {
      final Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        // When the service's list does not match the current one: a different list entirely
        // returns without touching the service, while the same list has its current track carried
        // over.
        if (!oldPlaylist.matches(playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrack = oldPlaylist.getCurrentIndex();
          // The old index is kept if it still points at the service's current item; otherwise that
          // item is searched in the new list, first as an item and then by uri. With -1,
          // isValidIndex fails and the index is not set.
          if (currentTrack == -1 ||
              !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new list takes the service's playback state, so rows show the right state marks.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Broadcast receiver for events coming from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored while the service is on another list, so another screen's playback
      // does not change these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
        // Playback state change
        String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
        intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

        // state must name a PlaybackState constant; a null or unknown name throws.
        final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
        // Preparing shows the new title and the pause button, stops the blink with the time
        // visible, and resets the seek bar and time to 0.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;

        case Playing:
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;

        // Paused shows the play button and starts the time blinking.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;

        // Stopped resets the seek bar (looked up if needed), the time and the buttons, stops the
        // blink, and clears the title unless it already shows no_track.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        default:
          break;
        }

        // Every state change redraws the rows so the current row's state marks follow the player.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
        // Playback position change
        if (seekBar != null) {
          // The position extra defaults to 0 when missing and is shown through TimeFormatter.
          int currentTime = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentTime);
          setTimeText(TimeFormatter.format(currentTime));
        } else {
          int currentTime = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(currentTime));
        }
      } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String playingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while the service is stopped, a non-empty text is blanked
        // unless the title currently shows no_track.
        if (playingText == null || playingText.length() == 0) {
          playingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              playingText = "";
            }
          }
        }
        setTrackTitle(playingText);
      } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
        // Playback track change
      } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
        // Error
        String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because afterwards the comparison would run
        // against the newly loaded list.
        boolean playlistWasAttached = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // A loaded list always starts with the repeat mode of the list it replaces (off if none)
        // and the current shuffle mode.
        Playlist.RepeatMode savedRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        // The manager hands the list over through its static slot; null leaves everything
        // unchanged.
        Playlist loadedPlaylist = Radio264212_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();
          // The loaded list, now carrying the carried-over modes, is saved straight back through
          // the manager.
          savePlaylist();

          // Re-attach if needed
          if (playlistWasAttached) {
            // If the service followed the previous list or had none, it gets the new one, even
            // where attachPlaylistToService returned early.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Current track may have changed
          refreshPlayerUi();

          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Catchall for failure to load
        expandPlaylist();
      } else if ("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same flow as a load but without an explicit save, since expansion was requested with
        // SAVE_AFTER_EXPANDING; the refresh progress is hidden even when no list was delivered.
        boolean playlistWasAttached = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode savedRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio264212_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          attachPlaylistToService(playlist);
          refreshPlaylistView();

          // Re-attach if needed
          if (playlistWasAttached) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      } else if ("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dalroren.radio.al.alam.Radio264212.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
        if (status != null) {
          // status must name a PlaylistStatus constant; only expanding errors hide the refresh
          // progress, while load and save errors change nothing here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            hideRefreshAction();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver for events coming from AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private void setTrackTitle(String title) {
    // statusText keeps the text so onSaveInstanceState can store it and the Stopped and
    // now-playing handlers can compare it with no_track.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void applyToolbarColor(int newToolbarTextColor) {
    // -1 means read the text color from the toolbar theme; if no theme is set (0), the current
    // toolbarTextColor, initially the field default, is kept.
    if (newToolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context wrapped = ThemeUtils.getThemedContext(this, toolbarTheme);
        toolbarTextColor = ThemeUtils.getTextColor(wrapped);
      }
    } else {
      toolbarTextColor = newToolbarTextColor;
    }
    toolbarAccentColor = toolbarTextColor;
    // The accent color is derived from the toolbar theme and the text color, or equals the text
    // color without a theme.
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      toolbarAccentColor = ThemeUtils.getAccentColor(toolbarContext, toolbarTextColor);
    }
    // Play, pause and stop are tinted with SRC_IN, so each icon keeps its shape from its own alpha
    // and takes the text color.
    ImageView playImageView = (ImageView)findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(toolbarTextColor);
    }
    TextView timeTextView = (TextView)findViewById(R.id.time_current);
    if (timeTextView != null) {
      timeTextView.setTextColor(toolbarTextColor);
    }
    ImageView stopImageView = (ImageView)findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRingtone(int trackIndex, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    // Setting a sound requires mounted external storage; each failure shows a toast naming the
    // sound type.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // Live streams are rejected for every type, and the ringtone type is rejected on
          // non-phones, while notification and alarm sounds still go through.
          if (item.type.isLiveStream()) {
            String type = getRingtoneTypeName(ringtoneType);
            String errorString = getString(R.string.unable_to_set_live_stream, type);
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            return;
          }
          if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          } else {
            // The ringtone service gets the item, the playlist folder and the sound type; its
            // outcome comes back as RINGTONE_SET or ERROR.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String type = getRingtoneTypeName(ringtoneType);
      String errorString = getString(R.string.unable_to_set_no_external_storage, type);
      Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int stringId = 0;
    switch (ringtoneType) {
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
      // Only the three RingtoneManager types used in this class have names; any other value
      // throws.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringId);
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // Stored before the dialog so onActivityResult can resume the same action after the settings
    // screen.
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Opens the system write-settings screen for this package; the result returns
              // through onActivityResult with REQUEST_WRITE_SETTINGS.
              intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  private void requestRingtonePermission(int requestCode, int trackIndex) {
    // The positive button of the rationale dialog requests with pendingPermissionRequest, the
    // value stored just above.
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, writePermission) !=
        PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog shows when the system reports the user declined before; otherwise the
      // prompt appears at once with requestCode.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio264212.this,
                      new String[]{ writePermission }, pendingPermissionRequest);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{ writePermission }, requestCode);
      }
    } else {
      // Already granted: the sound is set at once and the pending state cleared.
      switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_SET_ALARM_SOUND:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      // The index is set even when playback cannot start, so the row is still marked current.
      playlist.setCurrentIndex(trackIndex);
    }
    // Playback starts only when the adapter returns an item for the index and a service reference
    // exists.
    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the title view makes refreshPlayerUi write the new title.
      trackTitleView = null;
      // If not bound, the play intent itself is used to bind, and the connection callback then
      // refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }

  private static String getAnalyticsEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter wired to this activity for clicks and context menus;
    // later calls swap in the new list.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio264212));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the row saved by savePlaybackState, or row 0 when nothing is saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Same autoplay rule as onServiceConnected; it applies here only when the service connected
    // before the list arrived.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * For title "Song", album "A", no artist and year "1999", the text is "Song (A, 1999)"; a remote
   * item then gets a space and its uri appended. Without a title the uri is used alone.
   */
  private String buildListeningToText(AudioItem item) {
    String listeningToText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          listeningToText = title + " (";
          if (hasAlbum) {
            listeningToText += album;
            if (hasArtist) {
              listeningToText += ", " + artist;
            }
            if (hasYear) {
              listeningToText += ", " + year;
            }
          } else if (hasArtist) {
            listeningToText += artist;
            if (hasYear) {
              listeningToText += ", " + year;
            }
          } else if (hasYear) {
            listeningToText += year;
          }
          listeningToText += ")";
        } else {
          listeningToText = title;
        }
        if (item.isRemote()) {
          if (listeningToText.length() > 0) {
            listeningToText += " ";
          }
          listeningToText += item.uri;
        }
      } else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          listeningToText = item.uri;
        }
      }
    }
    // The text is always wrapped in listening_to, so even an item with no title or uri yields
    // formatted text with an empty argument.
    return getString(R.string.listening_to, listeningToText);
  }
}
