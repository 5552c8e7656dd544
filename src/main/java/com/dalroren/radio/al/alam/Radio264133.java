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
 * The adapter built in refreshRecyclerAdapter is given this activity for three of its arguments,
 * so the callbacks it makes through the two AudioListAdapter listener interfaces reach onItemClick
 * and onCreateItemContextMenu here, while the player buttons wired in onCreate reach onClick.
 */
public class Radio264133 extends AndromoActivity
      implements View.OnClickListener,
      AudioListAdapter.ItemClickListener,
      AudioListAdapter.ContextMenuListener {
   private static boolean enabled = true;

   /**
    * One checker is shared by every instance of this activity; isParentReachable asks it with the
    * key "material".
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Set only when onToolbarSwatchReady gets a background other than -1, and then painted onto the
    * music controls bar.
    */
   private int toolbarColor;
   /**
    * True only on a first launch that did not come from a notification. It is consumed, and
    * cleared, by whichever of onServiceConnected or refreshRecyclerAdapter first runs with both a
    * playlist and a bound service; a pending autoPlayTrack takes priority over it.
    */
   private boolean autoPlayPending;
   /**
    * Overwritten from PodcastPreferences on every onStart, so this initial value only holds until
    * then.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Gates both the share entry added to a row's context menu and the handling of that entry when
    * chosen.
    */
   private boolean shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the share item from the toolbar menu instead of
    * showing it as an action.
    */
   private boolean shareMenuVisible = true;
   /**
    * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
    * in onStop, so the pairs stay balanced across start and stop cycles.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Stays -1 unless onCreate can read a default display, in which case it holds that display's
    * rotation at creation.
    */
   private int rotation = -1;
   /**
    * Set when the framework asks for a retained non-configuration instance and cleared again in
    * onPause.
    */
   private boolean retainedInstance;
   /**
    * Non-null only while the menu kept its refresh item, which happens when needsRefresh was true
    * at menu creation; the refresh animation expands and collapses this item's action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that a refresh animation was requested before the menu item existed, so
    * onCreateOptionsMenu can start it once the item is there; it is also saved across recreation.
    */
   private boolean progressWhenReady;
   /**
    * Keeps the refresh item in the options menu; it is set when the playlist turns out to be
    * expandable.
    */
   private boolean needsRefresh;
   /**
    * Decided from the track type and file resource arrays; it controls whether onCreate loads
    * through the playlist manager, whether onRestart reloads or re-expands, and whether onStop
    * saves.
    */
   private boolean playlistExpandable;
   /**
    * Both colors are replaced in applyToolbarTheme, which onCreate calls at its end and
    * onToolbarSwatchReady calls again.
    */
   private int accentColor = -536870913;
   private int foregroundColor = -536870913;
   /**
    * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset restored into the track info description when the dialog is prepared; it is
    * reset to 0 for every newly fetched info and saved only while the dialog is showing.
    */
   int trackInfoScrollY;
   /**
    * isNewBadHtml treats a URL equal to this value as not new, so stream info is not fetched for
    * it and empty info is shown instead; the value survives recreation under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * The background task currently fetching track info. Cancelling the progress dialog or
    * destroying the activity cancels it, and a delivered result clears it.
    */
   TrackInfoTask infoLoadTask;
   /**
    * These strings are the content of the track info dialog; showTrackInfo or the
    * TrackInfoListener fill them, onPrepareDialog shows each non-empty one, and
    * onSaveInstanceState keeps them so a recreated dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while track info for this item is being requested. It is saved under
    * GettingTrackInfo, which makes a recreated activity treat a dialog as showing, and
    * onPrepareDialog for dialog 3 reads it to start the fetch.
    */
   AudioItem trackInfoItem;
   /**
    * True while dialog 2 is open; its OK button and its cancel listener both clear it.
    */
   boolean showingTrackInfo;
   /**
    * Last text passed to setTrackTitle, kept even when no title view exists. The stopped and
    * now-playing handlers compare it with the no_track string, and it is saved and restored with
    * the instance state.
    */
   private String statusText;

   /**
    * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
    * time before the connection arrives; onStop resets both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   /**
    * Flipped on every blink tick so the elapsed-time view alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * These three flags gate both the context menu entries for setting a sound and the handling of
    * those entries; they start false.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   /**
    * Also used by savePlaylistState to find the first fully visible row and by
    * refreshRecyclerAdapter to scroll back to it.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * A pending sound request: the request code (1 ringtone, 2 notification, 3 alarm, as the
    * switches map them) and the row index it applies to. -1 means nothing pending; both survive
    * the permission dialogs and the system settings screen so the request can be finished
    * afterwards.
    */
   private int permissionRequestCode = -1;
   private int permissionTargetCode = -1;
   /**
    * One Toast reused by showToast, so a new shuffle or repeat message replaces the one already on
    * screen rather than queueing behind it.
    */
   private Toast toast = null;
   /**
    * Row to play once playlist and service are both ready, taken from the launch intent extra
    * AutoPlayTrack only on a first creation; -1 means no specific row.
    */
   private int autoPlayTrack = -1;
   /**
    * Passed to StationNames.getName when the share text would otherwise be empty.
    */
   int fallbackRes = -1;

   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Dropped when the cache service disconnects.
    */
   private TrackInfoLoader cacheStateListener;

   /**
    * These view references are looked up lazily with findViewById; onStop clears trackTitleView
    * and seekBar, so they are found again after a restart.
    */
   private TextView currentTimeView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Created with the activity on the main thread, so runnables posted here run on the main
    * thread; task callbacks use it for dialog changes.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Receives the AudioService once bindService succeeds and reconciles it with this activity's
    * playlist before any pending auto-play runs.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The service comes through the binder's serviceReference; get() can yield null, which is
         // why the following steps test audioService before using it.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         // Brings title, time and buttons up to date first; this does nothing unless the service
         // is already on this activity's playlist.
         refreshPlaybackUi();
         // A service that was paused on this list resumes the blinking elapsed time that onStop
         // stopped.
         if (audioService != null && isPlayingPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }
         // If the service has no playlist or an empty one, it is given this activity's list. If it
         // already holds the same playlist, the activity adopts the service's instance instead, so
         // current index and player state are shared, and the adapter is pointed at it. A service
         // on some other playlist is left alone.
         if (playlist != null && audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // The same rule as in refreshRecyclerAdapter: a pending row plays only if the service
            // is stopped or paused on a different list. For example, a launch with AutoPlayTrack 2
            // while the service is stopped plays row 2; if the service is already playing
            // anything, nothing starts. Clearing the flags here keeps the other path from starting
            // it again.
            if (autoPlayTrack >= 0) {
               if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
      }

      // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * On connection the cache service is told which data file to use and only then asked to load
    * the per-activity cache file; the order matters because the selection comes first.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.requestLoad("Radio264133_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheStateListener = null;
      }
   };

   /**
    * Fills the track info fields for a live stream and opens dialog 2. The work is posted to
    * uiHandler so the dialog calls run on the main thread whichever thread delivers the stream
    * result.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      // Clearing these first means the progress dialog's cancel listener finds no task to cancel,
      // and onSaveInstanceState no longer records a fetch in progress.
      infoLoadTask = null;
      trackInfoItem = null;

      final Handler handler = uiHandler;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Drops the progress dialog so the next request for dialog 3 builds a fresh one.
               removeDialog(3);
               String shoutcast;
               // No info, or the empty sentinel, shows only the item title with no listener
               // statistics. Otherwise a non-empty song title is appended after two line
               // separators, so title "Station" and song "Song" become Station, a blank line, then
               // Song.
               if (info == null || info == StreamInfo.empty()) {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               } else {
                  final String ls = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Any non-zero status counts as online.
                  String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners);
                  String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                  String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                  // The five statistics lines are joined with the platform line separator into the
                  // single text shown under the stream section.
                  shoutcast = status + ls + currentListeners + ls + peakListeners + ls + maxListeners + ls + bitrate;
               }
               trackInfoShoutcast = shoutcast;
               // Stream info carries no artist, album or year, so these are emptied and
               // onPrepareDialog hides their sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // A new info starts scrolled to the top; showingTrackInfo must be set before
               // showDialog because onPrepareDialog only fills the view while it is true.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isNewBadHtml(item.uri);
            }
         });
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * This handles replies from Radio264133_PlaylistManager to load, expand and save requests.
    * Repeat is carried over from the current list, and shuffle comes from getPlaylistMode.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Each reply is matched on the exact action string registered in onStart; load and expand
       * replies read the result from the manager's static current playlist rather than from the
       * intent.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old one: the service is handed the new list only if it had none or was
            // playing the list being replaced.
            boolean same = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            // The repeat mode is read from the list being replaced, defaulting to OFF, so a reload
            // keeps the user's repeat choice.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio264133_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Order matters: the service is synced first, then the adapter shows the new list,
               // and then the list is saved back so the carried-over modes are stored.
               syncServicePlaylist(playlist);
               refreshRecyclerAdapter();
               savePlaylist();
               if (same) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();
               // A reload while the service is paused on this list restarts the blinking elapsed
               // time.
               if (audioService != null && isPlayingPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         } else if ("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the list is built from resources by an expand
            // request, which also starts the refresh animation.
            expandPlaylist();
         } else if ("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, except that no save is sent from here, since the expand request
            // already asked the manager to save after expanding, and the refresh animation is
            // stopped whether or not a playlist came back.
            boolean same = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist expandedPlaylist = Radio264133_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshRecyclerAdapter();
               if (same) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
         } else if ("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status arrives as an enum name and is parsed with valueOf; only an expanding
            // error needs action here, which is stopping the refresh animation that expandPlaylist
            // started.
            String errStateName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
            if (errStateName != null) {
               PlaylistStatus errState = PlaylistStatus.valueOf(errStateName);
               switch (errState) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a bound service or a new list. When the service has no list, the
      // new one is simply set.
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // Both callers have already stored newPlaylist in the playlist field. If the service's
            // list does not match it and is not the same playlist either, the service is playing
            // another station's list and is left untouched.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's own index is kept when it still points at the item being played.
               // Otherwise the current item is looked up in the new list, first as an item and
               // then by URI. For example, if the playing item moved from row 4 to row 2 in the
               // reloaded list, row 2 becomes current.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                     audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1, or any index outside the new list, leaves the new list's current
               // index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's player state so savePlaylistState and the
            // adapter see the real playback state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Each tick toggles the elapsed-time view. The timer is started while paused and stopped on
    * preparing, playing and stopped states and in onStop; every stop is followed by making the
    * view visible so it is never left hidden.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and elapsed time from the service position, then reposts itself one
    * second later while the service is playing, so the chain ends by itself once playback stops. A
    * position of -1 means no position is known and shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Posted on the seek bar when there is one and on the time view otherwise;
                  // onStop removes the callback from both.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Applies the service's state, position, text and error broadcasts to the player controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored while the service plays a different playlist, so another
         // station's playback does not change this screen.
         if (!isPlayingPlaylist()) {
            return;
         }

         if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
            intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
            // The state comes as the name of a PlaybackState constant and is parsed with valueOf.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // While preparing, the title is taken from the service, the pause button is shown
               // and the progress starts again from zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  // Paused shows the play button and starts the blinking elapsed time.
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               case Stopped:
                  // onStop clears the seek bar reference, so it is looked up again before being
                  // reset.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A stopped player clears the title unless the title is already the no-track
                  // text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Rows are redrawn on every state change so the row marking the current track reflects
            // the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra defaults to 0 when absent, which shows 0:00.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the no-track string. While the service is stopped,
            // any other text is replaced by an empty title unless the no-track text is already
            // showing; for example, stopped with Song A showing and Song B arriving leaves the
            // title blank.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
            // An error message replaces the title; a broadcast without a message leaves the title
            // as it was.
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Moves the activity list to the row first, then plays it only when the adapter has an item
    * there and the service is bound; otherwise only the selection changes.
    */
   private void playTrackAt(final int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      final AudioItem item = adapter == null ? null : adapter.getItem(index);
      if (item != null && audioService != null) {
         // The service is given this activity's list before the play intent so that TRACK_INDEX
         // refers to rows of this list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, Radio264133.this, audioService
               .getClass());
         intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

         // Starting the service, not only binding to it, keeps playback running after this
         // activity unbinds in onStop.
         startService(intent);
         // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title from
         // the service's now-playing text.
         trackTitleView = null;
         // When not yet bound, the play intent is also used to bind, and onServiceConnected then
         // refreshes the controls.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   private void setTrackTitle(String title) {
      // The text is stored even when the title view is missing, so it can be saved with the
      // instance state and shown later.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void expandPlaylist() {
      // Builds the list from the station's resource arrays through the playlist manager service;
      // the reply comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio264133_PlaylistManager.class);
      // The expander describes the list's path, source, modes and id; the built list is placed in
      // the manager's static slot before the service is started, so the manager can read it when
      // the request arrives.
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Radio264133/radio_playlist_1041433_437239_264133";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      // Shuffle follows the saved or current mode, while repeat starts OFF here; the receiver
      // later carries the old repeat mode over.
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistExpander.id = getClass().getName();
      Radio264133_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264133_track_files);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264133_track_titles);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264133_track_descriptions);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264133_track_types);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264133_playlist.json");
      // Asks the manager to save the expanded list itself, so the expanded reply does not need to
      // send its own save.
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Expansion can take a while, so the refresh item spins until the expanded or error reply
      // stops it.
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist in the list, creating the adapter only once and afterwards only
    * swapping its playlist, then scrolls back to the saved position.
    */
   private void refreshRecyclerAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                  playlist, R.layout.audio_list_row_radio264133));
         } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaylistState, defaulting to
            // the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         // A pending auto-play starts only if the service is stopped, or is paused on a
         // different playlist. The flags are cleared either way, so the service connection will
         // not start it again.
         if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
               boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !same)) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !same)) {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
      }
   }

   private SharedPreferences getPlaylistPrefs() {
      // Shuffle and repeat modes live in this named preferences file, while the list position uses
      // getPreferences, which is private to this activity.
      return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Returns the shuffle mode by precedence: saved preference, then the activity's list, then the
    * service, then SEQUENTIAL. For example, with nothing saved, no playlist yet and a bound
    * service in SHUFFLE, SHUFFLE is returned.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      SharedPreferences preferences = getPlaylistPrefs();
      String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
      // The saved value is an enum name, so it is parsed with valueOf.
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

   /**
    * Records the list position and, when there is a playlist, its player state and current row;
    * nothing is saved before the layout manager exists.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, which is stored as the top row.
         if (index == -1) {
            index = 0;
         }
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  // The player state is stored by name, so playlist.playerState must be non-null
                  // here.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and holds the same playlist as this activity; most
    * control updates and broadcast handling depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   protected boolean isParentReachable() {
      // Whether the parent activity can be reached is decided by the shared checker with the key
      // "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The candidate parent activity class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   private boolean canWriteSettings() {
      // Writing system settings needs a runtime grant from API 23 on; earlier versions need none,
      // so they return true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean isCellularPhone() {
      // A missing telephony service is treated as a phone; only a reported phone type of NONE
      // counts as a device that cannot take a ringtone.
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Finishes a sound request after the storage permission dialog: codes 1, 2 and 3 map to
    * ringtone, notification and alarm for the row remembered in permissionTargetCode. A denial
    * does nothing, and the pending codes are cleared for every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionTargetCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionTargetCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(permissionTargetCode, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      permissionRequestCode = -1;
      permissionTargetCode = -1;
   }

   /**
    * Sets the sound for a row once the storage permission is granted. The codes are stored before
    * anything else because the rationale dialog's callbacks read them from the fields.
    */
   private void setSoundWithPermission(int requestCode, final int targetCode) {
      permissionRequestCode = requestCode;
      permissionTargetCode = targetCode;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // When the platform asks for an explanation, a confirm dialog runs first and only its OK
         // button sends the permission request; the result then arrives in
         // onRequestPermissionsResult.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String msg = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio264133.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestCode = -1;
                        permissionTargetCode = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionTargetCode = -1;
               }
            };
            showConfirmDialog(msg, dialogOnClickListener, dialogOnCancelListener);
            return;
         }
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
      } else {
         // Already granted, so the request code is mapped to the sound type at once and the
         // pending codes are cleared.
         switch (requestCode) {
            case 1: {
               setAsSound(targetCode, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsSound(targetCode, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsSound(targetCode, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }
         permissionRequestCode = -1;
         permissionTargetCode = -1;
      }
   }

   /**
    * The same listener handles OK and Cancel and tells them apart by the button value; dismissing
    * with back or outside the dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
    * stream, and not a ringtone on a device without a phone. Only when all pass is
    * SetRingtoneService started with the item, the playlist folder and the sound type. A
    * notification or alarm sound is still allowed on a device without a phone.
    */
   private void setAsSound(int targetCode, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(targetCode) ? playlist.getItem(targetCode) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Brings the title, elapsed time and play/pause buttons up to date; it does nothing while the
    * service is unbound or plays another playlist.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlayingPlaylist()) {
         if (audioService.hasTrack()) {
            // The title is only rewritten when the cached view reference has been cleared, which
            // playTrackAt and onStop do.
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               if (currentTimeView != null) {
                  // Any earlier update chain is removed before posting so only one progress
                  // updater runs at a time.
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         } else {
            setCurrentTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void setCurrentTimeText(String time) {
      // The time view is looked up lazily, so callers can set text before or after onStop clears
      // the other view references.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
    * the service is on this playlist; for example, when another station is playing, the play
    * button shows here.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      boolean active = playing && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (active) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (active) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * If the refresh item does not exist yet, the request is remembered in progressWhenReady and
    * replayed by onCreateOptionsMenu; otherwise the item's action view is expanded and nothing is
    * remembered.
    */
   private void startRefreshAnimation() {
      boolean animate;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         animate = false;
      } else {
         animate = true;
      }
      progressWhenReady = animate;
   }

   /**
    * Also clears the remembered request, so a later menu creation does not start the animation
    * again.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * The mode is written to the activity's list, to the service's list and to the preferences, so
    * getPlaylistMode returns it from then on; a null or empty toast text shows nothing.
    */
   private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences preferences = getPlaylistPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * The repeat mode reaches the service through its setter, then the activity's list and the
    * preferences under REPEAT_MODE.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences preferences = getPlaylistPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * Creates the shared Toast on first use and afterwards only changes its text, so rapid toggles
    * show one message at a time.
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
    * Every caller in this class passes one of the three RingtoneManager types; any other value
    * throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
         }
         case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
         }
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   private static String getAnalyticsEventPrefix() {
      // The lowercase of "Radio" plus the suffix gives "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   public void onItemClick(int itemIndex) {
      // A negative index, such as -1 for a row without a position, is ignored.
      if (itemIndex < 0) {
         return;
      }
      playTrackAt(itemIndex);
      getAnalyticsEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264133");
   }

   /**
    * Each entry's group id names the action and its item id carries the row position, which is how
    * onContextItemSelected knows what to do and for which row. An invalid position adds no entries
    * at all.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      AudioItem item;
      if (playlist != null && playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // A ringtone entry is offered only on a device that reports a phone type.
         if (ringtoneAllowed && isCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position set when the menu was built, and the group id selects the
      // action; an id of -1 is passed to the base class.
      int itemIndex = item.getItemId();
      if (itemIndex != -1) {
         switch (item.getGroupId()) {
            case 1: {
               if (ringtoneAllowed) {
                  // Sound settings need the write-settings grant first; without it the user is
                  // sent to the settings screen and the request resumes in onActivityResult.
                  if (canWriteSettings()) {
                     setSoundWithPermission(1, itemIndex);
                  } else {
                     requestWriteSettingsPermission(1, itemIndex);
                  }
               }
               break;
            }
            case 2: {
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(2, itemIndex);
                  } else {
                     requestWriteSettingsPermission(2, itemIndex);
                  }
               }
               break;
            }
            case 3: {
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(3, itemIndex);
                  } else {
                     requestWriteSettingsPermission(3, itemIndex);
                  }
               }
               break;
            }
            // Shares the row's now-playing text, falling back to the station name when the built
            // text is empty.
            case 4: {
               if (shareAllowed) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(itemIndex);
                     if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                           String stationName = StationNames.getName(this, fallbackRes);
                           nowPlayingText = getString(R.string.listening_to, stationName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            }
            // Stores the row item and shows the progress dialog; onPrepareDialog for that dialog
            // reads trackInfoItem and starts the fetch.
            case 6: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case 11: {
               // Download the track and play it once cached
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Each PendingIntent gets its own request code from RequestCodes.
                     // PendingIntent matching ignores extras, and flags of 0 would hand back an
                     // earlier PendingIntent with its old track index. Separate codes keep the
                     // play and load intents for different rows apart.
                     int requestCode = RequestCodes.next();
                     // The play intent carries the row, playlist id, manager prefix, title and a
                     // load request for the saved playlist file, so the service can play the track
                     // once the download finishes.
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;
                     Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                           null, this, AudioService.class);
                     playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
                     playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio264133_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                     }
                     Intent loadIntent = Radio264133_PlaylistManager.createLoadIntent(this,
                           "Radio264133_playlist.json");
                     playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (playPendingIntent != null) {
                        // A bound cache service receives the download call directly; otherwise a
                        // download intent with the same autoplay pending intent starts the cache
                        // service.
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                 playPendingIntent);
                           startService(downloadIntent);
                        }
                        getAnalyticsEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264133");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            }
            // Queues the download without playing it afterwards; live streams and non-downloadable
            // items are skipped.
            case 12: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                     } else {
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }
            case 13: {
               // Cancelling needs the bound cache service; without it this action does nothing.
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            case 14:
            case 15: {
               // Both groups play the row the same way a row tap does.
               playTrackAt(itemIndex);
               getAnalyticsEventPrefix();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio264133");
               break;
            }
            case 16: {
               // Pause acts only on the row that is current in the service's list, which must be
               // this playlist.
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            }
            case 17: {
               // Stop likewise acts only when the row is the service's current track on this
               // playlist.
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            }
            case 18: {
               // Resets a row's saved progress to 0. If it is the track being played on this list,
               // playback is stopped first; otherwise the progress is reset only when the cache
               // service is bound. Rows are redrawn only when something changed.
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.stopPlayback();
                     if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                     changed = true;
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 19: {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     // A bound cache service deletes directly; otherwise a delete intent starts
                     // the cache service with the item URI.
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }
            default:
               // Groups not listed here go to the base class; handled groups return true even when
               // their gate flag turned the action off.
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Keeps the request pending and asks whether to open the system screen that grants this package
    * the right to write settings; the screen's result comes back with request code 50.
    */
   private void requestWriteSettingsPermission(int permissionCode, final int targetCode) {
      permissionRequestCode = permissionCode;
      permissionTargetCode = targetCode;
      String msg = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                  // onActivityResult waits for code 50 to resume the stored request.
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestCode = -1;
                  permissionTargetCode = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTargetCode = -1;
         }
      };
      showConfirmDialog(msg, dialogOnClickListener, dialogOnCancelListener);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // After the settings screen, the stored request continues through setSoundWithPermission,
      // which then asks for storage permission; if the grant was not given, the request is
      // dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && permissionTargetCode != -1) {
               setSoundWithPermission(permissionRequestCode, permissionTargetCode);
            }
         } else {
            permissionRequestCode = -1;
            permissionTargetCode = -1;
         }
      }
      // The base class still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();
         if (viewId == R.id.play) {
            // Play hands this activity's list to the service and plays its current row, or row 0
            // when there is no list.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                     Radio264133.this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
               startService(intent);
               getAnalyticsEventPrefix();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio264133");
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null,
                     Radio264133.this, audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                     Radio264133.this, audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // Previous and next go to the service while it plays this list; otherwise only the
            // selection in the activity's list moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null,
                     Radio264133.this, audioService.getClass()));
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
         } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null,
                     Radio264133.this, audioService.getClass()));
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
         } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, and
            // a toast reports the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing list
            // or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is forced to show as an action with its own icon, or is removed when
      // sharing from the toolbar is off.
      if (shareMenuVisible) {
         final MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when a refresh makes sense; a refresh requested before the
      // menu existed starts animating now.
      if (needsRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class overload receives the inflater and menu to finish building the options
      // menu.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.share: {
            // Share text comes from the service when it has a track: the title as listening-to
            // text, unless it is the no-track string, followed by the URI for a remote item.
            // Without a service track it is built from the list's current row, and empty text
            // falls back to the station name.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.uri;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (nowPlayingText.length() == 0) {
               String stationName = StationNames.getName(this, fallbackRes);
               nowPlayingText = getString(R.string.listening_to, stationName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                     Radio264133.this, audioService.getClass()));
            }
            handled = true;
            break;
         }
         // These two cases leave handled false, so the base class's onOptionsItemSelected also
         // receives them.
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_single: {
            // Repeat entries do nothing and fall through to the base class when there is no
            // playlist.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before re-expanding so refreshRecyclerAdapter can
            // return to it when the new list arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264133");
            handled = true;
            break;
         }
         default:
            break;
      }
      // Unhandled items return the base class's answer.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      } else return true;
   }

   /**
    * Builds listening-to text for an item. For example, title "Song", artist "A", no album and
    * year "1999" gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. An
    * item without a title uses only its URI, and the result is always wrapped in the listening_to
    * string, even when empty.
    */
   private String buildNowPlayingText(final AudioItem audioItem) {
      String nowPlayingText = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            nowPlayingText = title;
            if (audioItem.isRemote()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += audioItem.uri;
            }
         } else {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
               nowPlayingText = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while info
      // is fetched; other ids go to the base class.
      Dialog dialog = null;
      switch (id) {
         case 2: {
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState reach
            // into it after the dialog exists.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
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
            break;
         }
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, clears the pending item and
            // removes the dialog so the next request builds a fresh one; without a running task it
            // does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoLoadTask != null) {
                     infoLoadTask.cancel(true);
                     infoLoadTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   /**
    * For dialog 2, copies the stored info into the view, showing each section's heading, divider
    * and text only when that text is non-empty. For dialog 3, starts the fetch that eventually
    * replaces it with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleLabel != null) {
               // An empty title shows the track_has_no_title string instead of a blank line.
               if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                  titleLabel.setText(getString(R.string.track_has_no_title));
               } else {
                  titleLabel.setText(trackInfoTitle);
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistLabel != null) {
                  artistLabel.setText(trackInfoArtist);
                  artistLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumLabel != null) {
                  albumLabel.setText(trackInfoAlbum);
                  albumLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumLabel != null) {
                  albumLabel.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearLabel != null) {
                  yearLabel.setText(trackInfoYear);
                  yearLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearLabel != null) {
                  yearLabel.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastLabel != null) {
                  shoutcastLabel.setText(trackInfoShoutcast);
                  shoutcastLabel.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastLabel != null) {
                  shoutcastLabel.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionLabel != null) {
                  descriptionLabel.setText(trackInfoDescription);
                  descriptionLabel.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text is laid out; scrolling
                  // earlier would use the old content height.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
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
               if (descriptionLabel != null) {
                  descriptionLabel.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // A pending item is needed to start a fetch; without one the progress dialog is removed.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            // Live streams fetch stream status when the URL counts as new for isNewBadHtml, and
            // otherwise show the dialog at once with empty stream info.
            if (item.type.isLiveStream()) {
               if (isNewBadHtml(item.uri)) {
                  trackInfoItem = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                     @Override
                     public void onStreamInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String url, int code) {
                     }
                  });
                  infoLoadTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, StreamInfo.empty());
               return;
            }
            trackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(TrackInfo info) {
                  infoLoadTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
                  // A file that could not be read gives no info: only the item's own title shows.
                  trackInfoTitle = info != null ? info.title : item.title;
                  trackInfoArtist = info != null ? info.artist : "";
                  trackInfoAlbum = info != null ? info.album : "";
                  trackInfoYear = info != null ? info.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
               }
            };
            // Bundled assets are read through a file descriptor opened from the playlist folder
            // plus the item URI; anything else is fetched remotely from its URI.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               infoLoadTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // With folder "music" and URI "a.mp3" the asset path is "music/a.mp3"; a null or
                  // empty folder uses "a.mp3" alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  infoLoadTask = null;
                  trackInfoItem = null;
                  if (uiHandler != null) {
                     uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(3);
                        }
                     });
                  }
                  return;
               }
            }
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            infoLoadTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }
         // The removal is posted for the same reason as in the asset failure path.
         if (uiHandler != null) {
            uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * A null URL is never new; any other URL is new unless it equals lastBadHtml.
    */
   private boolean isNewBadHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Reconciles the cache service's records for every row with the cache files on disk and with
    * current playback, in the background, and returns whether any record changed. The activity
    * field must be set before execute, since doInBackground reads all state through it.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Radio264133 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // hasCache is only checked on Wi-Fi: off Wi-Fi every cached entry counts as missing,
            // so cached entries are unmarked and downloaded ones reset to NONE.
            final boolean wifi = NetworkState.isWifi();
            final boolean online = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
               final boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another list, the empty item is compared instead, so no
               // row counts as current.
               final AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
               for (int index = 0, count = activity.playlist.size(); index < count; index++) {
                  // Cancellation is checked once per row, so onStop's cancel ends the loop at the
                  // next row.
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String url = item.uri;
                     final boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.audioCacheService.isAvailable(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A row marked cached whose file is gone is unmarked; a DOWNLOADED row is
                        // marked cached when its file exists and reset to NONE when it does not.
                        if (cacheItem.cached) {
                           boolean hasCache = wifi && activity.hasCache(cacheItem);
                           if (!hasCache) {
                              activity.audioCacheService.markCached(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean hasCache = wifi && activity.hasCache(cacheItem);
                           if (hasCache) {
                              activity.audioCacheService.markCached(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // The state is the one read at the start of this row, before the updates
                        // above. A QUEUED row is queued again when downloads are allowed; a row
                        // left PLAYING or STREAMING that is not the current track becomes STOPPED.
                        final CacheItem.CacheState cacheState = cacheItem.state;
                        if (online && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(item.uri);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) {
                           if (!same || !isCurrent) {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current row takes its status from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused, and no change otherwise.
                     if (same && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run; playback states are left alone.
               for (int index = 0, count = activity.playlist.size(); index < count; index++) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String url = item.uri;
                     if (activity.audioCacheService.isAvailable(url)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                           boolean hasCache = wifi && activity.hasCache(cacheItem);
                           if (!hasCache) {
                              activity.audioCacheService.markCached(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean hasCache = wifi && activity.hasCache(cacheItem);
                           if (hasCache) {
                              activity.audioCacheService.markCached(url, true);
                           } else {
                              activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected final void onPostExecute(Boolean changed) {
         // Rows are redrawn only when the task was not cancelled and some record changed.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

   /**
    * A record counts as cached only when the cache service is bound and the record names a file
    * whose path under the cache exists.
    */
   private boolean hasCache(CacheItem cacheItem) {
      boolean cached = true;
      if (audioCacheService == null) {
         cached = false;
      } else {
         String name = cacheItem.fileName;
         if (name != null && name.length() > 0) {
            String cacheFileName = audioCacheService.getFilePath(name);
            if (!(new File(cacheFileName).exists())) {
               cached = false;
            }
         } else {
            cached = false;
         }
      }
      return cached;
   }

   /**
    * Sets up the controls and list, restores dialog and title state, decides on auto-play and
    * starts loading or building the playlist; the service itself is bound later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio264133_activity_title);
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      // The controls layout is inflated into the stub; if inflation yields no view, the stub is
      // hidden.
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // View.NO_ID lets the inflated layout keep its own root id instead of taking one from
         // the stub.
         viewStub.setInflatedId(View.NO_ID);
         View view = viewStub.inflate();
         if (view == null) {
            viewStub.setVisibility(View.GONE);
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

      // Fixed size is declared because rows do not change the list's own size; the layout manager
      // is kept for saving and restoring the scroll position.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean showingDialog = false;
      // Restores the track info state. A dialog counts as showing when info was open or a fetch
      // was pending, which later forces a fresh playlist load.
      if (savedInstanceState != null) {
         final boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         showingDialog |= showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            showingDialog = true;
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
            // The restored title is written into the view right away, so it appears before the
            // service connects.
            setTrackTitle(statusText);
         }

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         // AutoPlayTrack is honoured only on a first creation; a recreated activity never
         // auto-plays.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // If the manager is not already loading, an expandable list is requested from it, and any
      // other list is built synchronously from resources and shown at once. While a load is
      // running, its reply will arrive through the receiver registered in onStart.
      if (!Radio264133_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio264133_track_types,
               R.array.Radio264133_track_files);
         if (playlistExpandable) {
            needsRefresh = true;
            // Normally the saved list may be up to 86,400,000 ms (24 * 60 * 60 * 1000, one day)
            // old; with a dialog showing the maximum age is 0.
            long maxAge = (showingDialog || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Radio264133/radio_playlist_1041433_437239_264133";
            Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                  R.array.Radio264133_track_files,
                  R.array.Radio264133_track_titles, R.array.Radio264133_track_descriptions,
                  R.array.Radio264133_track_types);
            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            trackExpander.shuffleMode = getPlaylistMode();
            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
            trackExpander.id = getClass().getName();
            playlist = trackExpander.build();
            refreshRecyclerAdapter();
         }
      } else {
         // Expandability is only recomputed on a first creation; a recreated activity keeps the
         // restored flag.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio264133_track_types,
                  R.array.Radio264133_track_files);
            needsRefresh = playlistExpandable;
         }
         if (Radio264133_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme take the toolbar theme's primary color until a swatch arrives.
      applyToolbarTheme(-1);
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // A background of -1 leaves the controls bar color unchanged, but the foreground is still
      // applied.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(foregroundColor);
   }

   // A color of -1 means: take the primary color of the toolbar theme.
   private void applyToolbarTheme(int color) {
      // Without a toolbar theme, a -1 request keeps the current foreground color.
      if (color == -1) {
         int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         foregroundColor = color;
      }

      // The accent falls back to the foreground color and is replaced from the toolbar theme when
      // one exists.
      accentColor = foregroundColor;
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);
      }

      // Controls
      ImageView play = (ImageView) findViewById(R.id.play);
      // The control icons and texts are tinted with the foreground color so they match the
      // toolbar.
      if (play != null) {
         play.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
      // Track title
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(foregroundColor);
      }
      // Current time
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(foregroundColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here keeps the list position and player state even if the activity is killed while
      // in the background.
      savePlaylistState();
      retainedInstance = false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On return, an expandable list is refreshed according to the manager's last status:
      // re-expanded after an expansion, or reloaded with a one-day maximum age after a save.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio264133_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated with a retained instance; onPause clears the
      // mark.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Keys here must match the reads in onCreate. The pending fetch item is saved only when one
      // exists, and the scroll offset only while the info dialog is showing, so onCreate otherwise
      // falls back to 0.
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needsRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type preference is reread on every start.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding is skipped when already bound or in progress; the START action and player type
      // extra go with the bind.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, Radio264133.this,
               AudioService.class);
         intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      // Each receiver is registered only when its reference is null, and onStop unregisters it and
      // clears the reference, so each is registered once per start.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Refreshes the controls in case the service is already connected.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving.
      if (playlistExpandable && !Radio264133_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      // Running cache work is cancelled and dropped so it does not redraw rows after stop.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Unbinding and resetting both flags lets onStart bind again next time.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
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
      blinkTimer.stop();
      // The progress updater is removed from both views it may be posted on, ending its one-second
      // chain.
      if (seekBar != null) {
         seekBar.removeCallbacks(progressUpdater);
      }
      if (currentTimeView != null) {
         currentTimeView.removeCallbacks(progressUpdater);
      }
      // Dropping these references makes setTrackTitle and the stopped handler look the views up
      // again, and the next refreshPlaybackUi rewrite the title.
      trackTitleView = null;
      seekBar = null;
      // Stopping also clears progressWhenReady, so a later menu creation does not restart the
      // animation.
      stopRefreshAnimation();
   }

   @Override
   protected void onDestroy() {
      // A running info fetch is cancelled so its result does not arrive after destruction; the
      // pending item and service reference are dropped with it.
      if (infoLoadTask != null) {
         infoLoadTask.cancel(true);
         infoLoadTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * The list goes to the manager's static slot before the service starts, so the SAVE request
    * saves this exact list; the reply is PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.action.SAVE", null,
            Radio264133.this, Radio264133_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264133_playlist.json");
      Radio264133_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager to load the saved list if it is not older than maxAge milliseconds; the
    * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264133.PlaylistManager.action.LOAD", null,
            Radio264133.this, Radio264133_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264133_playlist.json");
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The activity title string is the one reported to analytics.
      return getString(R.string.Radio264133_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }
}
