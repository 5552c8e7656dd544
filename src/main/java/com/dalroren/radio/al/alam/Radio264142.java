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

public class Radio264142 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
   private static boolean enabled = true;
   /**
    * Static, so every instance shares one checker; isParentReachable asks it with the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * under "StatusText" and put back on the title in onCreate, and the service receiver compares
    * it with the no_track string to decide whether a title is currently shown.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Only cancelled and cleared in onStop; while set it runs CacheSyncTask against this activity's
    * playlist and services.
    */
   private Radio264142.CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
    * ScrollView, onPrepareDialog restores it after layout, and each new dialog starts it at 0.
    */
   int trackInfoScrollY;
   /**
    * Dialog texts for the track-info dialog. buildTrackInfo or the track-info listener fill them,
    * onPrepareDialog shows each non-empty one, and they go through the instance-state bundle so an
    * open dialog keeps its contents across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. Non-null means progress dialog 3 is up or about to start
    * its fetch; it is saved as "GettingTrackInfo" so a recreated activity restarts the fetch.
    */
   AudioItem pendingItem;
   /**
    * Running info task for pendingItem. It is cancelled when the progress dialog is cancelled or
    * the activity is destroyed, and cleared once a result is shown.
    */
   TrackInfoTask pendingTask;
   /**
    * Compared with a stream URI in isNewHtml: when they are equal, dialog 3 shows empty stream
    * info instead of fetching again. The stream task's error callback writes it, so it is volatile
    * to make that write visible to the thread that reads it.
    */
   volatile String lastHtml;
   /**
    * True when the track resources need expanding; then the playlist goes through the manager
    * service, is saved in onStop and is reloaded or re-expanded in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set only on a fresh launch that did not come from a notification. The service connection or
    * refreshList consumes it once, playing track 0 if the service is free.
    */
   private boolean autoPlayPending;
   private boolean retainedInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Set by updateRefreshItem when the refresh menu item does not exist yet, so
    * onCreateOptionsMenu can show the progress once the item is created.
    */
   private boolean startProgress;
   /**
    * Whether the refresh action stays in the options menu; it is only set for expandable
    * playlists.
    */
   private boolean needRefresh;
   /**
    * True while the track-info dialog is meant to be open; onPrepareDialog fills dialog 2 only
    * when it is set, and the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private TrackInfoLoader dialogTask;
   private SeekBar seekBar;
   private TextView timeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Passed to StationNames.getName for the share fallback text; it stays -1 in this code.
    */
   int labelRes = -1;
   /**
    * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission;
    * -1 means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingId = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Starting colours, replaced by applyColors during onCreate and again when the toolbar swatch
    * is ready.
    */
   private int textColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding
    * marks a bind request that has not connected yet, and both are reset together in onStop.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Decide which context-menu items onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on; with these values only track info and share are offered.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionVisible = true;
   /**
    * Visibility the blink runnable applies next; it flips on every tick.
    */
   private boolean timeVisible = false;
   /**
    * Created when the activity is constructed, so posts to it run on the main thread; track-info
    * callbacks use it to touch dialogs and fields.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Row index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 when absent.
    * It takes priority over autoPlayPending and is cleared after its one use.
    */
   private int autoPlayTrack = -1;
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Adopts the service once bound: syncs the controls, restarts the blink if the service is
      // paused on this playlist, merges playlists and runs the one-time auto-play.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio264142.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         Radio264142.this.serviceBound = true;
         Radio264142.this.syncPlayerUi();

         // onStop stops the blink timer, so a paused service found on reconnect needs it started
         // again.
         if (Radio264142.this.audioService != null && Radio264142.this.isPlayingThis() && Radio264142.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio264142.this.blinkTimer != null) {
            Radio264142.this.blinkTimer.start();
         }

         // Playlist merging runs only when both the service and a local playlist exist; with no
         // playlist yet, the playlist receivers attach it later.
         if (Radio264142.this.playlist != null && Radio264142.this.audioService != null) {
            Playlist current = Radio264142.this.audioService.getPlaylist();
            if (current != null && current.size() != 0) {
               // The service's copy wins when it is the same playlist, so its current index and
               // state are kept and the adapter is pointed at that instance.
               if (Radio264142.this.playlist.isSamePlaylist(current)) {
                  Radio264142.this.playlist = current;
                  Radio264142.this.audioService.playerType = 3;
                  Radio264142.this.audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) Radio264142.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(current);
                  }
               }
            } else {
               Radio264142.this.audioService.setPlaylist(Radio264142.this.playlist);
               Radio264142.this.audioService.playerType = 3;
               Radio264142.this.audioService.setAutoPlay(false);
            }

            // && binds tighter than ||, so this reads stopped OR (paused AND playing another
            // playlist). For example, a service paused on this playlist gives false, so auto-play
            // does not override the user's paused track.
            boolean canStart = Radio264142.this.audioService.isStopped() || Radio264142.this.audioService.isPaused() && !Radio264142.this.playlist.isSamePlaylist(Radio264142.this.audioService.getPlaylist());
            // Both auto-play flags are cleared whether or not playback starts, so a launch request
            // fires at most once.
            if (Radio264142.this.autoPlayTrack >= 0) {
               if (canStart) {
                  Radio264142.this.playTrack(Radio264142.this.autoPlayTrack);
               }
               Radio264142.this.autoPlayTrack = -1;
               Radio264142.this.autoPlayPending = false;
            } else if (Radio264142.this.autoPlayPending) {
               if (canStart) {
                  Radio264142.this.playTrack(0);
               }
               Radio264142.this.autoPlayPending = false;
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio264142.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio264142.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         Radio264142.this.cacheBound = true;
         Radio264142.this.cacheService.selectFile("audio_cache.dat");
         Radio264142.this.cacheService.requestLoad("Radio264142_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio264142.this.cacheBound = false;
         // The connection also drops dialogTask when the cache service goes away.
         Radio264142.this.dialogTask = null;
      }
   };
   // Toggles the elapsed time on and off while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Radio264142.this.timeView != null) {
            Radio264142.this.timeView.setVisibility(Radio264142.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
            Radio264142.this.timeVisible = !Radio264142.this.timeVisible;
         }

      }
   });
   /**
    * Refreshes the elapsed time, and the seek bar when present, from the service position. It
    * posts itself again after 1000 ms only while the service is playing, so the chain ends by
    * itself on pause or stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Radio264142.this.audioService != null) {
            if (Radio264142.this.seekBar != null) {
               int position = Radio264142.this.audioService.getPosition();
               // A position of -1 means none is known; the time then reads "0:00" and the bar gets
               // -1 as its progress.
               if (position != -1) {
                  Radio264142.this.seekBar.setProgress(position);
                  Radio264142.this.setTimeText(TimeFormatter.format(position));
               } else {
                  Radio264142.this.seekBar.setProgress(position);
                  Radio264142.this.setTimeText("0:00");
               }
               if (Radio264142.this.audioService.isPlaying()) {
                  Radio264142.this.seekBar.postDelayed(Radio264142.this.progressUpdater, 1000L);
               }
               return;
            }
            // Without a seek bar only the time text is refreshed, and the next tick is posted on
            // the time view instead.
            int position = Radio264142.this.audioService.getPosition();
            if (position != -1) {
               Radio264142.this.setTimeText(TimeFormatter.format(position));
            } else {
               Radio264142.this.setTimeText("0:00");
            }
            if (Radio264142.this.audioService.isPlaying()) {
               Radio264142.this.timeView.postDelayed(Radio264142.this.progressUpdater, 1000L);
            }
         }
      }
   };

   // Builds the "listening to" share text for a track.
   private String describeItem(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = item.title;
            // Builds "title (artist, album, year)" from whichever parts are non-empty. For
            // example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)";
            // with no parts at all it stays "Song".
            if (hasArtist || hasAlbum || hasYear) {
               text = item.title + " (";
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

            // Remote items also carry their URI, after a space, so the shared text points at the
            // stream or file.
            if (item.isRemote()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            // An item with no title is described by its URI alone, or by "" when that is empty
            // too.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The text, even when empty, is placed into the listening_to format string.
      return this.getString(R.string.listening_to, new Object[]{text});
   }

   /**
    * Second step of setting a sound, after any write-settings check. It records the request in
    * pendingType and pendingId so later callbacks can find it, then applies the sound at once if
    * storage permission is granted, or asks for it with the type as request code.
    */
   private void requestStoragePermission(int type, int itemId) {
      this.pendingType = type;
      this.pendingId = itemId;
      // A result other than PackageManager.PERMISSION_GRANTED means the permission still has to
      // be asked for.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog is shown first when the system says one is due; OK there makes the
         // same request with pendingType as its code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  // Any answer but OK drops the pending request.
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Radio264142.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264142.this.pendingType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     Radio264142.this.pendingType = -1;
                     Radio264142.this.pendingId = -1;
                     break;
                  default:
                     Radio264142.this.pendingType = -1;
                     Radio264142.this.pendingId = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio264142.this.pendingType = -1;
                  Radio264142.this.pendingId = -1;
               }
            });
         } else {
            // The type doubles as the request code, which onRequestPermissionsResult maps back
            // with its cases 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }

      } else {
         // Maps the menu type to the sound type: 1 ringtone stays 1, 2 notification stays 2, 3
         // alarm becomes 4.
         switch (type) {
         case 1:
            this.applyRingtone(itemId, 1);
            break;
         case 2:
            this.applyRingtone(itemId, 2);
            break;
         case 3:
            this.applyRingtone(itemId, 4);
         }

         this.pendingType = -1;
         this.pendingId = -1;
      }
   }

   /**
    * Asks the manager service to load the playlist JSON file, passing maxAge in milliseconds.
    * Callers pass 86400000 (24 hours) normally and 0 while a track-info dialog is being restored.
    * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.action.LOAD", null, this, Radio264142_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264142_playlist.json");
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Shows the result of a stream-info fetch. Clearing the pending fields first means a later
    * onSaveInstanceState no longer records a fetch in progress.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.pendingTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Order matters: the progress dialog is removed, the fields are filled, and
               // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
               // dialog 2 only when that flag is true.
               Radio264142.this.removeDialog(3);
               Radio264142.buildTrackInfo(Radio264142.this, item, info);
               Radio264142.this.trackInfoScrollY = 0;
               Radio264142.this.showingTrackInfo = true;
               Radio264142.this.showDialog(2);
               Radio264142.this.isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the mode on the local playlist and on the service's playlist, which can be different
    * objects, and stores it under "PLAYLIST_MODE" so getShuffleMode and playlists built later pick
    * it up. commit writes synchronously. A null or empty message keeps the change silent, as the
    * options menu uses it.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist current;
      if (this.audioService != null) {
         current = this.audioService.getPlaylist();
      } else {
         current = null;
      }

      if (current != null) {
         current.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * The service is told through setRepeatMode rather than its playlist field; the mode is also
    * stored under "REPEAT_MODE". The toast follows the same null-or-empty rule as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Static and writes straight into the activity's dialog fields. Only a non-null info that is
    * not the StreamInfo.empty() instance, compared by reference, produces the stream section.
    * Artist, album and year are reset to "", so a caller that has tags sets them afterwards.
    */
   private static void buildTrackInfo(final Radio264142 radio, AudioItem item, StreamInfo info) {
      String shoutcast;
      if (info != null && info != StreamInfo.empty()) {
         String separator = System.getProperty("line.separator");
         String title = item.title;
         // With a song title the dialog title becomes item title, two line separators, then the
         // song. For example, "Station" and "Tune" give "Station\n\nTune" where the separator is
         // "\n".
         if (info.getSongTitle().length() > 0) {
            title = item.title + separator + separator + info.getSongTitle();
         }

         radio.trackInfoTitle = title;
         // A non-zero status reads as online. Listener counts, peak, maximum and bitrate follow,
         // each on its own line.
         shoutcast = radio.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
         shoutcast = shoutcast + separator + radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
         shoutcast = shoutcast + separator + radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
         shoutcast = shoutcast + separator + radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
         shoutcast = shoutcast + separator + radio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
      } else {
         radio.trackInfoTitle = item.title;
         shoutcast = "";
      }

      radio.trackInfoShoutcast = shoutcast;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoDescription = item.description;
   }

   /**
    * One listener serves both buttons, and each caller tells them apart through the `which`
    * argument. The cancel listener handles back or outside taps, which press neither button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows pause only when the service is playing this screen's playlist. For example,
    * playing=true while the service plays another playlist still shows play. Both buttons are
    * looked up lazily and skipped if the layout lacks them.
    */
   private void updatePlayButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingThis();
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
    * A null uri counts as not new, so no fetch is started for it.
    */
   private boolean isNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastHtml);
   }

   /**
    * Resolves the name through the cache service. The answer is false when the service is not
    * bound or the name is null or empty.
    */
   private boolean cachedFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
   }

   /**
    * First step when the app cannot change system settings. OK opens the system page for this
    * package with request code 50, and onActivityResult then continues with
    * requestStoragePermission. Cancel, back or an outside tap drop the pending request.
    */
   private void requestWriteSettings(final int type, final int itemId) {
      this.pendingType = type;
      this.pendingId = itemId;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
               Radio264142.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               Radio264142.this.pendingType = -1;
               Radio264142.this.pendingId = -1;
               break;
            default:
               Radio264142.this.pendingType = -1;
               Radio264142.this.pendingId = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio264142.this.pendingType = -1;
            Radio264142.this.pendingId = -1;
         }
      });
   }

   // Moves the service's current position onto the freshly loaded playlist.
   private static void applyPlaylist(Radio264142 radio, Playlist loaded) {
      // Nothing happens when either the service or the loaded playlist is missing.
      if (radio.audioService != null && loaded != null) {
         Playlist current = radio.audioService.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            // Callers assign radio.playlist = loaded before calling. If the service's playlist
            // neither matches it nor is the same playlist as the loaded one, the method returns and
            // the service keeps its own playlist.
            if (!current.matches((Object) radio.playlist)) {
               if (!current.isSamePlaylist(loaded)) {
                  return;
               }

               // The saved index is kept only if it still points at the item the service is
               // playing. Otherwise the item is searched in the loaded list, first as an item and
               // then by URI. For example, a playing URI found at row 5 of the loaded list gives
               // index 5.
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), radio.audioService.getCurrentItem())) {
                  AudioItem item = radio.audioService.getCurrentItem();
                  if (item != null) {
                     index = loaded.indexOf(item);
                     if (index == -1) {
                        index = loaded.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one out of range leaves the loaded playlist's own current index
               // untouched.
               if (loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }

            // Copying the service state keeps the loaded playlist's play or pause state in line
            // with the service.
            loaded.playerState = radio.audioService.getState();
         }

         // Reached when the current playlist matches, when the index was carried over, or when the
         // service had no playlist at all.
         radio.audioService.setPlaylist(loaded);
         radio.audioService.playerType = 3;
      }

   }

   /**
    * A single toast is kept and reused, with its text changed on each call. Null or empty messages
    * are ignored.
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
    * Looks the view up only once; a layout without the time view makes this do nothing.
    */
   private void setTimeText(String text) {
      if (this.timeView == null) {
         this.timeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.timeView != null) {
         this.timeView.setText(text);
      }

   }

   /**
    * A color of -1 means the text color is taken from the toolbar theme. If that theme attribute
    * is 0 as well, the previous textColor stays. The accent is derived from the same theme with
    * the text color as its fallback, and the text color then tints the play, pause and stop icons
    * and the title and time texts.
    */
   private void applyColors(int color) {
      if (color == -1) {
         int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            this.textColor = color;
         }
      } else {
         this.textColor = color;
      }

      this.accentColor = this.textColor;
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
      }

      ImageView imageView = (ImageView) this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) this.findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView) this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.textColor);
      }

      imageView = (ImageView) this.findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Checks run in order: external storage mounted, a playlist present, a valid index with an
    * item, not a live stream, and telephony for ringtone type 1. Only then does SetRingtoneService
    * get the item, the playlist folder and the type. Each failed check shows its own long toast.
    */
   private void applyRingtone(int index, int type) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         AudioItem item;
         if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if (item != null) {
               Intent intent;
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneLabel(type)}), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneLabel(type)}), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The current index is set before the adapter is asked, so the list marks the chosen row even
    * when playback cannot start. A start intent carries the index, and trackTitleView is cleared
    * so the next syncPlayerUi reads the title again. If the service is not bound yet, it is bound
    * with the same intent and onServiceConnected syncs the UI.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.syncPlayerUi();
      }
   }

   /**
    * statusText is stored even when the view is missing, so the text survives into
    * onSaveInstanceState.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Accepts the sound types 1, 2 and 4 that applyRingtone is given; any other value throws.
    */
   private String ringtoneLabel(int type) {
      int label;
      switch (type) {
      case 1:
         label = R.string.ringtone;
         break;
      case 2:
         label = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
         label = R.string.alarm_sound;
      }

      return this.getString(label);
   }

   /**
    * Returns "radio_event"; the analytics call sites ignore the result.
    */
   private static String eventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Puts an empty playlist carrying the resource path, shuffle mode, repeat OFF and this class
    * name as id into the manager's static slot, then asks the manager to expand it from the four
    * track arrays and save the result. The refresh progress is shown until PLAYLIST_EXPANDED or
    * ERROR_EXPANDING hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264142_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Radio264142/radio_playlist_1041433_437239_264142";
      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = this.getShuffleMode();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistExpander.id = this.getClass().getName();
      Radio264142_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264142_track_files);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264142_track_titles);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264142_track_descriptions);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264142_track_types);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264142_playlist.json");
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshItem();
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards. It then scrolls
    * to the "listIndex" row kept in the activity's own preferences by savePlaybackState. The
    * auto-play step follows the same rules as onServiceConnected; without a bound service both
    * flags are left for the connection to use.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264142));
      } else {
         AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
         if (audioListAdapter != null) {
            audioListAdapter.setPlaylist(this.playlist);
         }
      }
      SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
         int index = sharedPreferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         } else {
            // With no request pending it returns before reaching the line that clears
            // autoPlayPending, which is already false.
            if (!this.autoPlayPending) {
               return;
            }
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }
         this.autoPlayPending = false;
      }
   }

   /**
    * A named preferences file, separate from the activity-private file that getPreferences uses
    * for the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Precedence is the stored "PLAYLIST_MODE", then the local playlist, then the service, then
    * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
      if (mode == null) {
         if (this.playlist != null) {
            return this.playlist.shuffleMode;
         }
         if (this.audioService != null) {
            return this.audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Records the first fully visible row, with -1 (none) stored as 0, plus the player state and
    * current track when a playlist exists. Nothing is written before the layout manager exists.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

   /**
    * True only when both the service and a local playlist exist and the service holds the same
    * playlist; receivers and buttons use it to decide whether service events belong to this
    * screen.
    */
   private boolean isPlayingThis() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Android 6.0 (API 23) and later require the WRITE_SETTINGS grant; earlier versions need no
    * check.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only
    * TelephonyManager.PHONE_TYPE_NONE counts as none.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view to show progress, or, before the menu exists, sets
    * startProgress so onCreateOptionsMenu does it later.
    */
   private void updateRefreshItem() {
      boolean pending;
      if (this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      } else {
         pending = true;
      }

      this.startProgress = pending;
   }

   /**
    * Collapses the progress and drops any deferred request.
    */
   private void hideRefreshItem() {
      if (this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgress = false;
   }

   /**
    * Does nothing unless the service is on this playlist. The title is read only when
    * trackTitleView is null, which after playTrack or onStop forces a fresh read. Removing the
    * updater before posting it keeps a single one-second chain running.
    */
   private void syncPlayerUi() {
      if (this.audioService != null && this.isPlayingThis()) {
         if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (this.audioService.isPlaying() && this.timeView != null) {
               this.timeView.removeCallbacks(this.progressUpdater);
               this.timeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Hands the current playlist to the manager through its static slot before the SAVE request,
    * since the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.action.SAVE", null, this, Radio264142_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264142_playlist.json");
      Radio264142_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Negative positions, such as a row no longer bound, are ignored. Analytics logs a Play event
    * for this screen.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      this.playTrack(position);
      eventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264142");
   }

   /**
    * Each item's id is the row position, which onContextItemSelected reads back as the playlist
    * index. Groups mark the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone
    * also needs telephony, and nothing is added for an invalid row.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio264142_activity_title);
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
    * Uses the shared checker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings page opened by requestWriteSettings. With the grant now
    * present and a request still pending, the flow moves on to storage permission; without it, the
    * request is dropped. super always receives the result.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingId != -1) {
               this.requestStoragePermission(this.pendingType, this.pendingId);
            }
         } else {
            this.pendingType = -1;
            this.pendingId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts it at the current index, or 0 without a
    * playlist, as player type 3. Pause and stop go straight to the service, and all three need a
    * bound service.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               Radio264142.eventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio264142");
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
            // Prev and next go to the service when it is playing this playlist. Otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if (this.isPlayingThis()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingThis()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is a row index, and the group picks the action. Group 6 opens the info dialog and
    * groups 1 to 4 come from this screen's context menu. Groups 11 to 19 drive cache and playback
    * per row, and any other group goes to super. In the inner switch, a plain break logs analytics
    * and `break outer` skips it; both then return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            outer:
            switch (groupId) {
               case 1:
                  if (this.ringtoneMenuEnabled) {
                     // Sound groups check the write-settings grant first and storage permission
                     // second; the enabled flag must also be on, otherwise nothing happens.
                     if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                     }
                     this.requestWriteSettings(1, itemId);
                     return true;
                  }
                  break;
               case 2:
                  if (this.notificationMenuEnabled) {
                     if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                     }
                     this.requestWriteSettings(2, itemId);
                     return true;
                  }
                  break;
               case 3:
                  if (this.alarmMenuEnabled) {
                     if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                     }
                     this.requestWriteSettings(3, itemId);
                     return true;
                  }
                  break;
               case 4:
                  if (this.shareMenuEnabled) {
                     if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                           String text = this.describeItem(selected);
                           // Falls back to the station name when describeItem returns an empty
                           // string.
                           String shareText = text.length() == 0
                                 ? this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.labelRes)}) : text;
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
                        return true;
                     }
                  }
                  break;
               default:
                  switch (groupId) {
                     case 11:
                        if (this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                              // Two separate request codes keep the play and reload PendingIntents
                              // apart. The play intent carries track, player type, playlist id,
                              // manager prefix, optional title and a PendingIntent that reloads
                              // the playlist file, so playback can start once the download
                              // completes.
                              int requestCode = RequestCodes.next();
                              Playlist current = this.playlist;
                              String title = selected.title;
                              Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                              playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                              playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                              if (current != null) {
                                 playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", current.id);
                              }
                              playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264142_PlaylistManager.getActionPrefix());
                              if (title != null && !title.isEmpty()) {
                                 playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                              }
                              Intent loadIntent = Radio264142_PlaylistManager.createLoadIntent(this, "Radio264142_playlist.json");
                              playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                              PendingIntent pendingService = PendingIntent.getService(this, requestCode, playIntent, 0);
                              if (pendingService != null) {
                                 // A bound cache service takes the download call directly;
                                 // otherwise an explicit DOWNLOAD intent with the autoplay extras
                                 // starts AudioCacheService.
                                 if (this.cacheService != null) {
                                    this.cacheService.download(selected.uri, false, true, pendingService);
                                    break;
                                 }
                                 Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                 downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
                                 downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                 downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingService);
                                 this.startService(downloadIntent);
                                 break;
                              }
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              return true;
                           }
                        }
                        break outer;
                     case 12:
                        if (this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           // Queues a download without autoplay; only downloadable items that are
                           // not live streams qualify.
                           if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                              if (this.cacheService != null) {
                                 this.cacheService.queueDownload(selected.uri);
                                 return true;
                              }

                              Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
                              downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                              this.startService(downloadIntent);
                              return true;
                           }
                        }
                        break outer;
                     case 13:
                        // Cancelling needs a bound cache service; without one the row is left
                        // alone.
                        if (this.playlist != null && this.cacheService != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if (selected != null) {
                              this.cacheService.cancelDownload(selected.uri);
                              return true;
                           }
                        }
                        break outer;
                     case 14:
                     case 15:
                        this.playTrack(itemId);
                        break;
                     case 16:
                        // Pause and stop act only when the row is the service's current track on
                        // this playlist.
                        if (this.audioService != null && this.playlist != null
                              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.playerType = 3;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break outer;
                     case 17:
                        if (this.audioService != null && this.playlist != null
                              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.playerType = 3;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break outer;
                     case 18:
                        // Resets the stored progress for the row to 0, and stops playback first if
                        // the row is the playing one. The list redraws only when something
                        // changed.
                        if (this.audioService != null && this.playlist != null) {
                           if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                              this.audioService.playerType = 3;
                              this.audioService.setAutoPlay(false);
                              this.audioService.stopPlayback();
                              if (this.cacheService != null) {
                                 this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                              }
                              changed = true;
                           } else if (this.cacheService != null) {
                              this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                              changed = true;
                           }

                           if (changed) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if (adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break outer;
                     case 19:
                        if (this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if (selected != null) {
                              // Deletes the cached file through the bound service, or with an
                              // explicit DELETE intent when it is not bound.
                              if (this.cacheService != null) {
                                 this.cacheService.deleteItem(selected.uri);
                                 return true;
                              }

                              Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selected.uri);
                              this.startService(deleteIntent);
                              return true;
                           }
                        }
                        break outer;
                     default:
                        return super.onContextItemSelected(item);
                  }

                  Radio264142.eventName();
                  this.getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio264142");
                  return true;
            }
         } else if (this.playlist != null) {
            // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch for it.
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null) {
               selected.type.isLiveStream();
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Inflates the control bar stub, wires the buttons and list, restores dialog and menu state,
    * decides on auto-play, and starts getting the playlist. It ends with theme colors until the
    * toolbar swatch replaces them.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio264142_activity_title);
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         // If the stub inflates nothing, it is hidden.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if (this.stopButton == null) {
         this.stopButton = (ImageButton) this.findViewById(R.id.stop);
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // An unfinished info fetch counts as restoring track info, which changes the playlist
         // load age below.
         if (this.pendingItem != null) {
            restoringTrackInfo = true;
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

         this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if (intent != null) {
         // AutoPlayTrack is honored only on a fresh start, so recreation after rotation does not
         // start the track again.
         this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // A launch from a notification or a recreation does not auto-play the first track.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      // When no load is running, an expandable playlist is loaded through the manager. maxAge is 0
      // when the track-info dialog is being restored and 86400000 ms (24 hours) otherwise. A plain
      // playlist is built here from the resources with the stored shuffle mode and shown at once.
      if (!Radio264142_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264142_track_types, R.array.Radio264142_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio264142/radio_playlist_1041433_437239_264142";
            Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio264142_track_files, R.array.Radio264142_track_titles, R.array.Radio264142_track_descriptions, R.array.Radio264142_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshList();
         }
      } else {
         // During a running load only a fresh start recomputes expandability, since saved state
         // already holds it; a running expansion shows the refresh progress.
         if (savedInstanceState == null) {
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264142_track_types, R.array.Radio264142_track_files);
         }

         if (Radio264142_PlaylistManager.isExpanding(this)) {
            this.updateRefreshItem();
         }
      }

      // The volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      // The current display rotation is stored in rotation.
      Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      this.applyColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Radio264142.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio264142.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress cancels the running task and removes dialog 3, so the next
            // showDialog(3) builds a new one. With no task set, cancelling does nothing extra.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Radio264142.this.pendingTask != null) {
                     Radio264142.this.pendingTask.cancel(true);
                     Radio264142.this.pendingTask = null;
                     Radio264142.this.pendingItem = null;
                     Radio264142.this.removeDialog(3);
                  }

               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is forced into the action bar with its icon, or removed when sharing is
    * hidden. Refresh is kept only when needRefresh, and any deferred progress is applied now that
    * the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.shareOptionVisible) {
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
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgress) {
            this.updateRefreshItem();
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
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      if (this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean isHandled = true;
      switch (item.getItemId()) {
         default: {
            isHandled = false;
            break;
         }
         case R.id.refresh: {
            this.savePlaybackState();
            this.expandPlaylist();
            Radio264142.eventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264142");
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               break;
            }
            isHandled = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               break;
            }
            isHandled = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               break;
            }
            isHandled = false;
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         }
         // Share text comes from the service's now-playing text, unless it is the no_track string,
         // followed by the URI of a remote item. Without a service track, the playlist's current
         // item is described. For example, text "Song" and remote URI U give the listening_to text
         // for "Song", a space, then U.
         case R.id.share: {
            String name = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               final String currentTitle = this.audioService.getNowPlayingText();
               if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                  name = this.getString(R.string.listening_to, new Object[] { currentTitle });
               }
               final AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (name.length() > 0) {
                     name += " ";
                  }
                  name += currentItem.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               name = this.describeItem(this.playlist.getCurrentItem());
            }
            // With nothing to describe, the station name is shared.
            if (name.length() == 0) {
               name = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.labelRes) });
            }
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", name);
            this.startActivity(shareIntent);
            break;
         }
      }
      return isHandled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the list position and player state on every pause, so a later refreshList can scroll
      // back.
      this.savePlaybackState();
      this.retainedInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Each section is shown (VISIBLE) only when its text is non-empty and hidden (GONE)
         // otherwise. buildTrackInfo leaves artist, album and year empty, so those sections show
         // only with the tags fetched for a file track.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                     : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                  // Scrolling is posted so it runs after the dialog has laid out its text; before
                  // layout the offset would have no effect.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio264142.this.trackInfoScrollY);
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
         final AudioItem item = this.pendingItem;
         if (item != null) {
            // Live streams fetch stream info unless this URI equals lastHtml, in which case the
            // dialog opens at once with empty info.
            if (item.type.isLiveStream()) {
               if (this.isNewHtml(item.uri)) {
                  this.pendingItem = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                     @Override
                     public final void onStreamInfo(StreamInfo info) {
                        Radio264142.this.showTrackInfo(item, info);
                     }

                     @Override
                     public final void onError(String html, int code) {
                        // Only codes -1 and -3 mean the server has no info for it.
                        if (code == -1 || code == -3) {
                           Radio264142.this.lastHtml = html;
                        }
                     }
                  });
                  this.pendingTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }
               this.showTrackInfo(item, StreamInfo.empty());
               return;
            }

            this.pendingItem = item;
            // Runs for asset and remote file tracks. It resets the pending fields, then on the
            // handler builds the basic info and only afterwards sets artist, album and year,
            // because buildTrackInfo clears them. A null info leaves them "".
            TrackInfoListener listener = new TrackInfoListener() {
               @Override
               public final void onTrackInfo(final TrackInfo info) {
                  Radio264142.this.pendingTask = null;
                  Radio264142.this.pendingItem = null;
                  if (Radio264142.this.handler != null) {
                     Radio264142.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio264142.this.removeDialog(3);
                           Radio264142.buildTrackInfo(Radio264142.this, item, null);
                           Radio264142.this.trackInfoArtist = info != null ? info.artist : "";
                           Radio264142.this.trackInfoAlbum = info != null ? info.album : "";
                           Radio264142.this.trackInfoYear = info != null ? info.year : "";
                           Radio264142.this.trackInfoScrollY = 0;
                           Radio264142.this.showingTrackInfo = true;
                           Radio264142.this.showDialog(2);
                        }
                     });
                  }
               }
            };
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               this.pendingTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Asset paths are prefixed with the playlist folder when one is set; for
                  // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio264142.this.removeDialog(3);
                           Radio264142.buildTrackInfo(Radio264142.this, item, null);
                           Radio264142.this.trackInfoScrollY = 0;
                           Radio264142.this.showingTrackInfo = true;
                           Radio264142.this.showDialog(2);
                        }
                     });
                  }
                  return;
               }
            }

            // Items that are neither live nor assets are fetched by URI.
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            this.pendingTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // No pending item means nothing to fetch, so the progress dialog is removed.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Radio264142.this.removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types sent by requestStoragePermission; a grant applies
    * the sound, with code 3 turned into alarm type 4. The pending request is cleared for every
    * code, including ones handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applyRingtone(this.pendingId, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applyRingtone(this.pendingId, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.applyRingtone(this.pendingId, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingId = -1;
   }

   /**
    * For expandable playlists the manager status picks the next step: EXPANDED expands again, and
    * SAVED reloads the file with a 24-hour max age. Other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio264142_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      // Marks that a configuration change is keeping this instance; onPause resets the flag.
      this.retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastHtml);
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
      outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType(this);
      // serviceBinding keeps a second bind from starting before the first connection arrives.
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new Radio264142.AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Radio264142.SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Radio264142.PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.syncPlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      if (this.playlistExpandable && !Radio264142_PlaylistManager.isSaving(this)) {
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
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Blinking resumes from onServiceConnected when the service is bound again while paused.
      this.blinkTimer.stop();

      // Both possible hosts of the progress updater are cleared, since it may be posted on either
      // view.
      if (this.seekBar != null) {
         this.seekBar.removeCallbacks(this.progressUpdater);
      }
      if (this.timeView != null) {
         this.timeView.removeCallbacks(this.progressUpdater);
      }

      // Nulling the cached views makes the next syncPlayerUi and receiver call look them up again
      // and reread the title.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshItem();

   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      // Supplies the audio_main layout that the base activity expects to be set.
      this.setContentView(R.layout.audio_main);
   }

   // Brings the cache states of the playlist items in line with the files and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * doInBackground reads the playlist and both services through this field, so it is set
       * before execute.
       */
      Radio264142 owner;

      /**
       * Returns whether any cache entry changed. With the audio service bound it also updates the
       * playing state of each row; without it only the cached flags are corrected.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.owner.playlist;
         boolean changed = false;
         if (playlist != null && this.owner.cacheService != null) {
            // Entries keep their cached mark only while isWifi is true and the file exists. For
            // example, a cached entry checked while isWifi is false is unmarked even if its file
            // is present.
            boolean wifi = NetworkState.isWifi();
            boolean mobile = NetworkState.isDownloadAllowed();
            if (this.owner.audioService != null) {
               boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
               // When the service plays another playlist, an empty item is used, so no row matches
               // as the current track.
               AudioItem playing = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.owner.playlist.size();
               changed = false;

               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem entry = this.owner.playlist.getItem(index);
                  if (entry != null) {
                     String uri = entry.uri;
                     boolean isCurrentTrack = entry.isSameAs(playing);

                     if (this.owner.cacheService.isAvailable(uri)) {
                        CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (!(wifi && this.owner.cachedFileExists(cacheItem.fileName
))) {
                              this.owner.cacheService.markCached(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (wifi && this.owner.cachedFileExists(cacheItem.fileName
)) {
                              this.owner.cacheService.markCached(uri, true);
                           } else {
                              this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With downloads allowed, a QUEUED, cacheable, non-live item is queued
                        // again. A PLAYING or STREAMING state left on any item other than the
                        // service's current one becomes STOPPED.
                        if (mobile && state == CacheItem.CacheState.QUEUED) {
                           if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                              this.owner.cacheService.queueDownload(entry.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                           this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current row gets STREAMING, PLAYING or PAUSED from the
                     // service state. A stopped service leaves the row unchanged.
                     if (isCurrentPlaylist && isCurrentTrack) {
                        CacheItem.CacheState newState;
                        if (this.owner.audioService.isPlaying()) {
                           if (this.owner.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!this.owner.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        this.owner.cacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound audio service only the cached marks are corrected, by the same
               // wifi and file rules, and no state changes.
               int count = this.owner.playlist.size();
               changed = false;

               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem entry = this.owner.playlist.getItem(index);
                  if (entry != null) {
                     String uri = entry.uri;
                     if (this.owner.cacheService.isAvailable(uri)) {
                        CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (wifi && this.owner.cachedFileExists(cacheItem.fileName
)) {
                              continue;
                           }
                           this.owner.cacheService.markCached(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (wifi && this.owner.cachedFileExists(cacheItem.fileName
)) {
                              this.owner.cacheService.markCached(uri, true);
                           } else {
                              this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (this.owner.playlist != null) {
            AudioCacheService service = this.owner.cacheService;
         }

         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Every event is ignored unless the service is playing this screen's playlist. STATE_CHANGED
       * updates buttons, title, time and blink and then redraws the list; POSITION_CHANGED moves
       * the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
       * title.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Radio264142.this.isPlayingThis()) {
            return;
         }
         if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
            intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
            // The state extra is the name of an AudioService.PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (Radio264142.this.audioService != null) {
                     Radio264142.this.setTrackTitle(Radio264142.this.audioService.getNowPlayingText());
                  }
                  Radio264142.this.updatePlayButtons(true);
                  if (Radio264142.this.blinkTimer != null && Radio264142.this.timeView != null) {
                     Radio264142.this.blinkTimer.stop();
                     Radio264142.this.timeView.setVisibility(View.VISIBLE);
                  }
                  if (Radio264142.this.seekBar != null) {
                     Radio264142.this.seekBar.setProgress(0);
                  }
                  Radio264142.this.setTimeText("0:00");
                  break;
               // Stopped resets bar and time, shows play and stops the blink. A real title is
               // cleared, while the no_track text is left in place.
               case Stopped:
                  if (Radio264142.this.seekBar == null) {
                     Radio264142.this.seekBar = (SeekBar) Radio264142.this.findViewById(R.id.seekbar);
                  }
                  if (Radio264142.this.seekBar != null) {
                     Radio264142.this.seekBar.setProgress(0);
                  }
                  Radio264142.this.setTimeText("0:00");
                  Radio264142.this.updatePlayButtons(false);
                  if (Radio264142.this.blinkTimer != null && Radio264142.this.timeView != null) {
                     Radio264142.this.blinkTimer.stop();
                     Radio264142.this.timeView.setVisibility(View.VISIBLE);
                  }
                  if (Radio264142.this.statusText != null && !Radio264142.this.statusText.equals(Radio264142.this.getString(R.string.no_track))) {
                     Radio264142.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Radio264142.this.syncPlayerUi();
                  Radio264142.this.updatePlayButtons(true);
                  if (Radio264142.this.blinkTimer != null && Radio264142.this.timeView != null) {
                     Radio264142.this.blinkTimer.stop();
                     Radio264142.this.timeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused shows play and starts the blink; the time keeps its last value.
               case Paused:
                  Radio264142.this.updatePlayButtons(false);
                  if (Radio264142.this.blinkTimer != null) {
                     Radio264142.this.blinkTimer.start();
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = Radio264142.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio264142.this.seekBar != null) {
               int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               Radio264142.this.seekBar.setProgress(position);
               Radio264142.this.setTimeText(TimeFormatter.format(position));
               return;
            }
            int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
            Radio264142.this.setTimeText(TimeFormatter.format(position));
            return;
         }
         if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
            // While stopped with a title already shown, new text is blanked so the title stays
            // cleared; an empty or missing text shows no_track.
            if (text != null && text.length() != 0) {
               if (Radio264142.this.audioService != null && Radio264142.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Radio264142.this.statusText != null
                     && !Radio264142.this.statusText.equals(Radio264142.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Radio264142.this.getString(R.string.no_track);
            }
            Radio264142.this.setTrackTitle(text);
            return;
         }
         // TRACK_CHANGED needs no handling here; only ERROR has an effect.
         if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
               && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
            if (message != null) {
               Radio264142.this.setTrackTitle(message);
            }
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * LOADED and EXPANDED replace the playlist with the manager's copy and reattach it to the
       * service, NOT_LOADED asks for an expansion, and ERROR_EXPANDING ends the refresh progress.
       * SAVED and the other error statuses change nothing.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // attachToService is decided before the playlist is replaced, because it compares the
            // service with the old playlist: the service gets the new one only if it had none or
            // held the same playlist.
            boolean attachToService = Radio264142.this.audioService != null
                  && (Radio264142.this.audioService.getPlaylist() == null || Radio264142.this.audioService.getPlaylist().isSamePlaylist(Radio264142.this.playlist));

            // A loaded playlist always starts with the repeat mode of the one it replaces (off if
            // none) and the shuffle mode from getShuffleMode. It is saved again after being shown.
            Playlist.RepeatMode repeatMode = Radio264142.this.playlist != null && Radio264142.this.playlist.repeatMode != null ? Radio264142.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio264142.this.getShuffleMode();
            Playlist loaded = Radio264142_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
               Radio264142.this.playlist = loaded;
               Radio264142.this.playlist.repeatMode = repeatMode;
               Radio264142.this.playlist.shuffleMode = shuffleMode;
               Radio264142.applyPlaylist(Radio264142.this, Radio264142.this.playlist);
               Radio264142.this.refreshList();
               // The loaded copy is written back to the file; the EXPANDED branch skips this
               // because its request already asks the manager to save after expanding.
               Radio264142.this.savePlaylist();
               if (attachToService) {
                  Radio264142.this.audioService.setPlaylist(Radio264142.this.playlist);
                  Radio264142.this.audioService.playerType = 3;
               }

               Radio264142.this.syncPlayerUi();
               // As in onServiceConnected, a paused service on this playlist restarts the blink.
               if (Radio264142.this.audioService != null && Radio264142.this.isPlayingThis() && Radio264142.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio264142.this.blinkTimer != null) {
                  Radio264142.this.blinkTimer.start();
               }
            }
         } else if ("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio264142.this.expandPlaylist();
         } else if ("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean attachToService = Radio264142.this.audioService != null
                  && (Radio264142.this.audioService.getPlaylist() == null || Radio264142.this.audioService.getPlaylist().isSamePlaylist(Radio264142.this.playlist));

            Playlist.RepeatMode repeatMode = Radio264142.this.playlist != null && Radio264142.this.playlist.repeatMode != null ? Radio264142.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio264142.this.getShuffleMode();
            Playlist loaded = Radio264142_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
               Radio264142.this.playlist = loaded;
               Radio264142.this.playlist.repeatMode = repeatMode;
               Radio264142.this.playlist.shuffleMode = shuffleMode;
               Radio264142.applyPlaylist(Radio264142.this, Radio264142.this.playlist);
               Radio264142.this.refreshList();
               if (attachToService) {
                  Radio264142.this.audioService.setPlaylist(Radio264142.this.playlist);
                  Radio264142.this.audioService.playerType = 3;
               }
            }

            Radio264142.this.hideRefreshItem();
         } else if (!"com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.dalroren.radio.al.alam.Radio264142.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
               // An error without a status is ignored; for a known status the name is converted
               // back with valueOf.
               if (statusName == null) {
                  return;
               }

               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio264142.this.hideRefreshItem();
                  return;
               default:
                  return;
               }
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

}
