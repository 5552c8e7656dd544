/*
 * Shows one radio playlist in a list and drives the bound audio playback service from it,
 * mirroring the service's state in play/pause buttons, a track title and an elapsed-time label
 * that blinks while paused. The playlist is built directly from string-array resources or, when
 * expandable, obtained from a separate playlist-manager service that loads, expands and saves it
 * as JSON and answers through local broadcasts. onStart binds the player service and registers
 * three local receivers, and onStop unbinds, unregisters them and stops the timers, so service
 * broadcasts reach this screen only between those two calls. Context-menu entries lead through
 * write-settings and storage permission steps before a ringtone service is asked to use an item as
 * a system sound. A track-info flow shows a progress dialog, runs a metadata task chosen by item
 * type and then an info dialog whose contents survive recreation through the instance state.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so AudioListAdapter receives this activity for all three roles in
 * updateAdapter.
 */
public class Radio264822 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
   AudioListAdapter.ContextMenuListener
{
   /**
    * Passed to StationNames.getName as the fallback for share text when no track or item
    * description is available.
    */
   int stationId = -1;

   private static boolean enabledByDefault = true;

   private Toast toast = null;
   /**
    * Tint for the play, pause and stop icons and the title and time text; applyToolbarColors
    * replaces it when it receives a color or can read one from the toolbar theme.
    */
   private int controlColor = -536870913;
   /**
    * Set by applyToolbarColors to the toolbar theme's accent color, or to controlColor when no
    * toolbar theme is found.
    */
   private int controlColorAlt = -536870913;
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
    * no_track string to decide whether a stop should blank the title.
    */
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;

   /**
    * These flags gate the context-menu entries twice: once when onCreateItemContextMenu adds them
    * and again when onContextItemSelected handles the choice.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;

   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * Set in onCreate only for a fresh start that did not come from a notification. It is consumed
    * and cleared by whichever of onServiceConnected or updateAdapter first has both a playlist and
    * a bound service.
    */
   private boolean autoPlayOnStart;
   /**
    * Index from the AutoPlayTrack intent extra, or -1. When it is non-negative it takes precedence
    * over autoPlayOnStart and is reset to -1 once used.
    */
   private int autoPlayTrack = -1;

   private AudioService audioService;
   private Playlist playlist;
   /**
    * Binding callbacks for the player service. onStart requests the bind, and playTrack requests
    * it too when the service is not bound yet.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName klass, IBinder serviceBinder)
      {
         // The binder is expected to be a ServiceBinder carrying the service reference.
         // audioService is null-checked below before it is used.
         ServiceBinder serviceBinderClass = (ServiceBinder)serviceBinder;
         audioService = (AudioService)serviceBinderClass.serviceReference.get();
         serviceBound = true;
         // Refreshes the title, time and buttons, but only when this activity's playlist is the
         // one the service holds.
         updateControls();
         // A paused service on this playlist restarts the blinking time label, which onStop
         // stopped.
         if(audioService != null && isPlaylistActive())
         {
            AudioService.PlaybackState state = audioService.getState();
            if(state == AudioService.PlaybackState.Paused)
            {
               if(timeBlinker != null)
                  timeBlinker.start();
            }
         }

         // Reconciles the two lists. An empty service receives ours. A service holding the same
         // playlist has its instance adopted here, so the current index and state shown match what
         // is playing. A service on a different playlist is left alone.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               // From here on, the activity and the service share one Playlist object, so changes
               // to the current index made by either are visible to both.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               // recycler is assigned in onCreate, which runs before the bind in onStart, so it
               // exists here.
               AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }

            // An explicit AutoPlayTrack wins over autoPlayOnStart. As in updateAdapter, it plays
            // only when the service is stopped, or paused on another playlist. Both are cleared
            // once used, so a later rebind after onStart does not start playback again.
            boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (autoPlayTrack >= 0)
            {
               // activePlaylist is computed after the hand-over above. Example: if the service is
               // paused on another station's list, activePlaylist is false and playTrack runs. If
               // it is paused on this list, it is left paused.
               if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
               if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                  playTrack(0);
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared here. The audioService reference is kept until
         // onDestroy.
         serviceBound = false;
      }
   };

   private AudioCacheService cacheService;
   /**
    * Binding callbacks for the cache service. On connect, the service is told which cache file to
    * use and is asked to load this activity's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder serviceBinder)
      {
         ServiceBinder serviceBinderClass = (ServiceBinder)serviceBinder;
         cacheService = (AudioCacheService)serviceBinderClass.serviceReference.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.requestLoad("Radio264822_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // cacheLoader is dropped along with the binding.
         cacheLoader = null;
      }
   };
   /**
    * Background pass that reconciles cache records with the files on disk. onStop cancels it and
    * clears this reference.
    */
   private PlaylistCacheTask cacheTask;

   private boolean blinkVisible = false;
   /**
    * Each tick shows or hides the time label according to blinkVisible and then flips the flag, so
    * the label alternates. It is started while paused and stopped on play, prepare and stop, and
    * each stop also forces the label visible.
    */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if(timeCurrentView != null)
         {
            // Example: with blinkVisible false, the label goes INVISIBLE and the flag becomes
            // true, so the next tick makes it VISIBLE again.
            if(blinkVisible == true)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Polls the service position into the seek bar and the time label. It reposts itself 1000 ms
    * later only while the service reports playing, so the chain ends on its own after a pause or
    * stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int pos = audioService.getPosition();
               // A position of -1 means the service has none. The label then falls back to "0:00",
               // while the bar still receives -1.
               if(pos != -1)
               {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               // The repost is made on whichever view exists, the seek bar or the time label, and
               // onStop removes the callback from both.
               if(audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000); //Update once per second
            }
            else
            {
               int pos = audioService.getPosition();
               if(pos != -1)
                  setTimeText(TimeFormatter.format(pos));
               else
                  setTimeText("0:00");
               if(audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000); //Update once per second
            }
         }
      }
   };
   /**
    * Rotation of the default display, read once in onCreate.
    */
   private int displayRotation = -1;
   private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();

   /**
    * Created on the thread that constructs the activity. Task callbacks post runnables here so
    * dialogs and views are touched on that thread.
    */
   private final Handler mainHandler = new Handler();

   /**
    * pendingType is the request code (1 ringtone, 2 notification sound, 3 alarm sound) and
    * pendingItem the list index. Both are held while a permission dialog or the settings screen is
    * outstanding and reset to -1 once the request finishes or is declined.
    */
   private int pendingType = -1;
   private int pendingItem = -1;

   /**
    * True when the track resources describe a playlist the manager must expand. It decides whether
    * onStop saves the playlist and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   private MenuItem refreshItem;
   /**
    * Whether the options menu keeps the refresh item. It is saved and restored with the instance
    * state.
    */
   private boolean refreshNeeded;
   /**
    * Records that a refresh spinner was requested before the menu item existed, so
    * onCreateOptionsMenu can replay it.
    */
   private boolean progressPending;

   /**
    * menu.add takes (group, item id, order, title). Here the group selects the action, the list
    * index travels as the item id, and these ID_ constants are only the order value.
    * onContextItemSelected reads the index back with getItemId.
    */
   private static final int ID_SHOW_TRACK_INFO            = 0, GROUP_SHOW_TRACK_INFO           = 6;
   private static final int ID_SET_AS_RINGTONE            = 0, GROUP_SET_AS_RINGTONE           = 1;
   private static final int ID_SET_AS_NOTIFICATION_SOUND  = 0, GROUP_SET_AS_NOTIFICATION_SOUND = 2;
   private static final int ID_SET_AS_ALARM_SOUND         = 0, GROUP_SET_AS_ALARM_SOUND        = 3;
   private static final int ID_SHARE                      = 0, GROUP_SHARE                     = 4;
   /**
    * Groups 11 to 19 are handled in onContextItemSelected but are not added by
    * onCreateItemContextMenu in this class.
    */
   private static final int GROUP_DOWNLOAD                = 11;
   private static final int GROUP_CANCEL_DOWNLOAD         = 12;
   private static final int GROUP_PLAY_CACHED_ITEM        = 13;
   private static final int GROUP_SELECT_AS_NEXT_ITEM     = 14;
   private static final int GROUP_ADD_TO_QUEUE            = 15;
   private static final int GROUP_PAUSE_ITEM              = 16;
   private static final int GROUP_STOP_ITEM               = 17;
   private static final int GROUP_REMOVE_AS_NEXT_ITEM     = 18;
   private static final int GROUP_DELETE_CACHED_ITEM      = 19;

   /**
    * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO             = 2;
   private static final int DIALOG_GETTING_TRACK_INFO     = 3;
   /**
    * The track-info fields below hold what the info dialog shows. They are written to the instance
    * state so an open dialog reappears with the same text and scroll position after recreation.
    */
   boolean showingTrackInfo;
   AudioItem infoItem;
   TrackInfoTask metadataTask;
   /**
    * Stream url for which the info server returned error -1 or -3. isNewUrl compares against it so
    * that url is not queried again, and the value is kept across recreation.
    */
   volatile String lastBadUrl;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   private View trackInfoView;

   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean configRetained;

   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;

   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * Obtained in onCreate. Every receiver registration and unregistration in this class goes
    * through it.
    */
   private LocalBroadcastManager localBroadcast;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;

   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheLoader cacheLoader;
   private boolean cacheBound;

   /**
    * Builds share or status text of the form "title (artist, album, year)", keeping only the parts
    * that are present. Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)".
    * An item without a title uses its uri, and the result is wrapped in the listening_to string.
    */
   private String describeItem(AudioItem item)
   {
      String description = "";
      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // With none of artist, album or year present, the title stands alone without brackets.
            if (hasArtist || hasAlbum || hasYear)
            {
               description = item.title + " (";
               if (hasArtist)
               {
                  description += artist;
                  if (hasAlbum)
                     description += ", " + album;
                  if (hasYear)
                     description += ", " + year;
               }
               else if (hasAlbum)
               {
                  description += album;
                  if (hasYear)
                     description += ", " + year;
               }
               else if (hasYear)
                  description += year;
               description += ")";
            }
            else
               description = item.title;
            // The uri is appended only for titled remote items, because an untitled item already
            // shows its uri as the description.
            if (item.isRemote())
               description += (description.length() > 0 ? " " : "") + item.uri;
         }
         else if (item.uri != null && item.uri.length() > 0)
            description = item.uri;
      }
      return getString(R.string.listening_to, description);
   }

   // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
   private void setMediaWithPermission(int requestCode, int listIndex)
   {
      // Stored before any dialog or permission request, so the rationale dialog and
      // onRequestPermissionsResult can finish or clear the request later.
      pendingType = requestCode;
      pendingItem = listIndex;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // When Android asks for a rationale, a confirm dialog explains the need first. Only its
         // OK button goes on to request the permission.
         boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if(shouldProvideRationale)
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch(which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // pendingType doubles as the permission request code, so
                              // onRequestPermissionsResult can tell ringtone, notification and
                              // alarm requests apart.
                              ActivityCompat.requestPermissions(Radio264822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                              break;

                           // Cancel, and any button other than OK, drops the pending request.
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingType = -1;
                              pendingItem = -1;
                              break;
                        }
                     }
                  };

            // Dismissing the dialog with back or an outside touch also drops the pending request.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingType = -1;
                        pendingItem = -1;
                     }
                  };

            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, listener, cancelListener);
         }
         else
         {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(Radio264822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // With the permission already held, the sound is set at once and the pending request is
         // cleared. An unknown code does nothing.
         switch (requestCode)
         {
            case 1:
               setAsMedia(listIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsMedia(listIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsMedia(listIndex, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         pendingType = -1;
         pendingItem = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the JSON playlist file unless its copy is newer
    * than msec. The outcome arrives as the manager's broadcasts handled by
    * PlaylistManagerReceiver.
    */
   private void loadPlaylistIfStale(long msec) //msec=0 to force loading
   {
      Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.action.LOAD", null, this, Radio264822_PlaylistManager.class);
      loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264822_playlist.json");
      // Max age in milliseconds. onCreate and onRestart pass 86400000 (one day), or 0 to force a
      // reload.
      loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", msec);
      startService(loadIntent);
   }

   /**
    * Completes a stream info request. The task state is cleared on the calling thread, then the
    * progress dialog is swapped for the info dialog on the main handler. The stream's song title
    * is appended under the item title, and listener and bitrate figures go into the stream
    * section.
    */
   private void showTrackInfo(AudioItem item, StreamInfo info)
   {
      // Cleared before posting, so a cancel of the progress dialog that races with this result
      // finds no task to cancel.
      metadataTask = null;
      infoItem = null;
      if(mainHandler != null)
      {
         mainHandler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);

                     String details = "";
                     // Info that is null or the same object as StreamInfo.empty() leaves only the
                     // item title and an empty stream section.
                     if(info != null && info != StreamInfo.empty())
                     {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // status != 0 selects the online text, 0 the offline text. Listener
                        // counts, peak, max and bitrate follow, one per line.
                        details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+newLine+
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+newLine+
                              getString(R.string.metadata_peak_listeners, info.peakListeners)+newLine+
                              getString(R.string.metadata_max_listeners, info.maxListeners)+newLine+
                              getString(R.string.metadata_bitrate, info.bitrate);
                     }
                     else
                        trackInfoTitle = item.title;

                     // Streams carry no artist, album or year, so those sections are blanked and
                     // onPrepareDialog hides them.
                     trackInfoShoutcast = details;
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);

                     isNewUrl(item.uri);
                  }
               });
      }
   }

   /**
    * The mode is written to the activity's list and, separately, to the service's list, which may
    * be a different object. It is saved under PLAYLIST_MODE so getPlaylistMode returns it on later
    * starts. The menu passes a null message and stays silent, while the shuffle indicator passes a
    * toast text.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
   {
      if(playlist != null)
         playlist.shuffleMode = newMode;
      if(audioService != null)
      {
         // Local copy of the service's list. It shadows the playlist field inside this block.
         Playlist playlist = audioService.getPlaylist();
         if(playlist != null)
            playlist.shuffleMode = newMode;
      }

      // commit writes synchronously, so the saved mode is on disk before the toast appears.
      SharedPreferences prefs = getPrefs();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode rather
    * than by writing a list field, and the mode is saved under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message)
   {
      if(audioService != null)
         audioService.setRepeatMode(newMode);
      if(playlist != null)
         playlist.repeatMode = newMode;

      SharedPreferences prefs = getPrefs();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. Back and
    * outside touches reach cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Shows pause only when the service is playing this activity's playlist, and play otherwise.
    * Example: if the service plays another station, isPlaying is true but the list is not active,
    * so play stays visible. Button views are looked up lazily.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = isPlaying && this.isPlaylistActive();
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True for a non-null url that differs from lastBadUrl. A null url gives false.
    */
   private boolean isNewUrl(String url)
   {
      return (url != null && !url.equals(lastBadUrl));
   }

   /**
    * Explains the need for write-settings access, and on OK opens the system screen that grants it
    * to this package. The result returns to onActivityResult under request code 50, which retries
    * setMediaWithPermission with the stored pending values.
    */
   private void requestWriteSettingsPermission(int requestCode, int listIndex)
   {
      pendingType = requestCode;
      pendingItem = listIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch(which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        // Request code 50 is the value onActivityResult checks to recognise this
                        // screen's return.
                        startActivityForResult(intent, 50);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                  }
               }
            };

      // Back or an outside touch abandons the pending sound request, just as Cancel does.
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingType = -1;
                  pendingItem = -1;
               }
            };

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, listener, cancelListener);
   }

   /**
    * One Toast is reused, so each new message replaces the text of the same toast. Null or empty
    * messages are ignored.
    */
   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A color of -1 means to use the toolbar theme's text color. If no toolbar theme exists,
    * controlColor keeps its previous value. The alternate color is the theme's accent, falling
    * back to controlColor. The tint is then applied to every control that exists.
    */
   private void applyToolbarColors(int color)
   {
      if(color == -1)
      {
         int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarStyle != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            controlColor = color;
         }
      }
      else
         controlColor = color;
      // Reset here, so controlColorAlt equals controlColor whenever the theme lookup below finds
      // no toolbar style.
      controlColorAlt = controlColor;
      int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarStyle != 0)
         controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), controlColor);

      // Views are looked up on each call because the controls come from a ViewStub and may be
      // absent.
      ImageView play = (ImageView)findViewById(R.id.play);
      if(play != null)
         play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if(pause != null)
         pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      TextView title = (TextView)findViewById(R.id.track_title);
      if(title != null)
         title.setTextColor(controlColor);
      TextView timeCurrent = (TextView)findViewById(R.id.time_current);
      if(timeCurrent != null)
         timeCurrent.setTextColor(controlColor);
      ImageView stop = (ImageView)findViewById(R.id.stop);
      if(stop != null)
         stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Validates the request and hands the item, its playlist folder and the sound type to
    * SetRingtoneService. Each failed check shows a toast instead: missing external storage, no
    * playlist, a bad index, a live stream, or a ringtone on a device without telephony.
    */
   private void setAsMedia(int listIndex, int soundType)
   {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if(playlist != null)
         {
            AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
            if(item != null)
            {
               // Live streams have no file to copy, so they cannot become a system sound.
               if(item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                        .show();
                  return;
               }

               // Only the ringtone type needs telephony. Notification and alarm sounds are allowed
               // on devices without it.
               if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                  return;
               }

               // The service runs on its own. Its outcome comes back as the RINGTONE_SET or ERROR
               // broadcasts that SetRingtoneReceiver listens for.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Registered in onStart and unregistered in onStop. Both recognised actions take no action
    * here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            ;
         }
         else if("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
         {
            ;
         }
      }
   }

   /**
    * Looks up the time view lazily and writes only when it exists.
    */
   private void setTimeText(String text)
   {
      if(timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if(timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * Marks index as current on the local list and hands the list to the service with a play intent
    * carrying TRACK_INDEX. The item comes from the adapter, so an index outside the adapter's
    * range starts nothing. Without a service reference, only the current index changes.
    */
   private void playTrack(int index)
   {
      // Set before the hand-over, so the service receives a list whose current index is already
      // the chosen track.
      if(playlist != null)
         playlist.setCurrentIndex(index);

      AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if(item != null)
      {
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateControls call setTrackTitle with the service's
            // now-playing text, because it does so only when this reference is null.
            trackTitleView = null;
            // If the service was unbound, the same play intent is used to bind. onServiceConnected
            // then refreshes the controls instead of the call below.
            if(serviceBound == false)
            {
               bindRequested = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
               updateControls();
         }
      }
   }

   /**
    * Keeps the text in statusText even when the title view does not exist yet, so it can be saved
    * and restored.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if(trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Maps a RingtoneManager type to its display name. Callers pass only the ringtone, notification
    * and alarm types, and any other value throws.
    */
   private String getSoundTypeName(int soundType)
   {
      int promptId;
      switch(soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            promptId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            promptId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            promptId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: "+soundType);
      }
      return getString(promptId);
   }

   /**
    * Receives the service's local broadcasts. Every broadcast is dropped unless this activity's
    * playlist is the one the service holds, so another screen's playback never changes these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(!Radio264822.this.isPlaylistActive())
            return;

         if("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
         {
            String playerStateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
            intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant, because valueOf throws for a
            // missing or unknown name.
            AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(playerStateString);
            switch(audioState)
            {
               // updateControls also restarts the once-a-second progress polling for the new
               // playback.
               case Playing:
                  {
                     Radio264822.this.updateControls();
                     Radio264822.this.updatePlayPauseButtons(true);
                     if(timeBlinker != null && timeCurrentView != null)
                     {
                        timeBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                  }
                  break;

               // Pausing starts the blink, and the next Playing, Preparing or Stopped broadcast
               // stops it.
               case Paused:
                  Radio264822.this.updatePlayPauseButtons(false);
                  if(timeBlinker != null)
                     timeBlinker.start();
                  break;

               // Pause shows while preparing so the user can abort, and the time and bar restart
               // from zero for the new track.
               case Preparing:
                  if(audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  Radio264822.this.updatePlayPauseButtons(true);
                  if(timeBlinker != null && timeCurrentView != null)
                  {
                     timeBlinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;

               // The seek bar is looked up here because onStop clears the reference. The title is
               // blanked unless it already shows the no_track text.
               case Stopped:
                  if(seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  Radio264822.this.updatePlayPauseButtons(false);
                  if(timeBlinker != null && timeCurrentView != null)
                  {
                     timeBlinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               default:
                  break;
            }
            // Redraws every row so the per-item play state in the list follows the service.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
         {
            if(seekBar != null)
            {
               // The broadcast position goes to the bar and the label, and 0 is used when the
               // extra is missing.
               int newPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               seekBar.setProgress(newPosition);
               setTimeText(TimeFormatter.format(newPosition));
            }
            else
            {
               int newPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(newPosition));
            }
         }
         else if("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // An empty text becomes the no_track string. A real title arriving while the service
            // is stopped and a title is already shown becomes empty instead. Example: stopped with
            // "Song A" shown, and "Song B" arrives, so the title is cleared.
            String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
            if(text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if(Radio264822.this.audioService != null && Radio264822.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                  Radio264822.this.statusText != null && !Radio264822.this.statusText.equals(getString(R.string.no_track)))
               text = "";
            setTrackTitle(text);
         }
         else if("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
         {
            ;
         }
         else if("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
         {
            // Service errors replace the track title with their message. A broadcast without a
            // message changes nothing.
            String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
            if(message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Does nothing on receive.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         ;
      }
   }

   /**
    * Background pass over the playlist that corrects cache records against the files on disk and,
    * when a service is bound, against the current playback. It returns whether anything changed,
    * and onPostExecute redraws the list if so. The activity field must be set before execute, and
    * the pass is cancelled through isCancelled, which every loop checks.
    */
   final class PlaylistCacheTask extends AsyncTask
   {
      /**
       * Every read in doInBackground goes through this reference.
       */
      Radio264822 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean dirty = false;
         // Nothing is checked without both a playlist and the cache service. dirty then stays
         // false and no redraw follows.
         if (activity.playlist != null && activity.cacheService != null)
         {
            // Network state is read once per pass, so every item is judged against the same online
            // and Wi-Fi values.
            boolean isOnline = NetworkState.isDownloadAllowed();
            boolean isWifi = NetworkState.isWifi();
            if (activity.audioService != null)
            {
               // Playback state is applied only when the service holds this same playlist.
               boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another list is active, the empty item stands in for the playing one, and
               // every status update below also requires activePlaylist.
               AudioItem playingItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean playingUri = item.isSameAs(playingItem);
                     // Items the cache service has no record of are skipped for the file checks.
                     // Their playback status can still be set further down.
                     if (activity.cacheService.isAvailable(uri))
                     {
                        CacheItem cachedItem = activity.cacheService.getItem(uri);

                        // A record marked cached loses the mark when the device is offline or its
                        // file name is missing or the file is gone.
                        if (cachedItem.cached)
                        {
                           boolean isAvailable = isOnline && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cachedItem.fileName))).exists();
                           if (!isAvailable)
                           {
                              activity.cacheService.markCached(uri, false);
                              dirty = true;
                           }
                        }
                        else
                        {
                           // A finished download not yet marked as cached is marked when its file
                           // exists while online, and reset to NONE otherwise. Both outcomes count
                           // as a change.
                           if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean isAvailable = isOnline && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cachedItem.fileName))).exists();
                              if (isAvailable)
                                 activity.cacheService.markCached(uri, true);
                              else
                                 activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                              dirty = true;
                           }
                        }

                        CacheItem.CacheState cacheState = cachedItem.state;
                        if (isWifi && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                              activity.cacheService.cancelDownload(item.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !playingUri))
                        {
                           // A row still marked playing or streaming that is not the service's
                           // current item is set to STOPPED.
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           dirty = true;
                        }
                     }
                     // The service's current item is set to STREAMING or PLAYING while the service
                     // plays, and to PAUSED while paused. A stopped service leaves it unchanged.
                     if (activePlaylist && playingUri)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           dirty = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           dirty = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a bound service, only the file consistency checks run and no playback
               // status is written.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.cacheService.isAvailable(uri))
                     {
                        CacheItem cachedItem = activity.cacheService.getItem(uri);

                        if (cachedItem.cached)
                        {
                           boolean isAvailable = isOnline && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cachedItem.fileName))).exists();
                           if (!isAvailable)
                           {
                              activity.cacheService.markCached(uri, false);
                              dirty = true;
                           }
                        }
                        else
                        {
                           if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean isAvailable = isOnline && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cachedItem.fileName))).exists();
                              if (isAvailable)
                                 activity.cacheService.markCached(uri, true);
                              else
                                 activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                              dirty = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService cacheService = activity.cacheService;
         }
         return new Boolean(dirty);
      }

      /**
       * Runs on the main thread after the background pass.
       */
      @Override
      protected void onPostExecute(Object result)
      {
         Boolean dirty = (Boolean)result;
         // No redraw happens after a cancel, or when the pass changed nothing.
         if (!isCancelled() && dirty && activity.recycler != null)
         {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
    * list and may be handed to the service. A missing saved list triggers expansion. An expansion
    * error hides the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Measured against the old list, before it is replaced. A service holding no list at
            // all counts as active.
            boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

            // Repeat is kept from the list it replaces, OFF if none; shuffle comes from
            // getPlaylistMode().
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The manager keeps the list it has just loaded as a static current playlist.
            Playlist currentPlaylist = Radio264822_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null)
            {
               Radio264822.this.playlist = currentPlaylist;
               Radio264822.this.playlist.repeatMode = repeatMode;
               Radio264822.this.playlist.shuffleMode = shuffleMode;

               // The new list replaces the service's list unless the service holds a different
               // playlist. When the service has the same playlist but different contents, the
               // current position is first carried over into the new list.
               if(audioService != null && currentPlaylist != null)
               {
                  // The service keeps its own playlist when it holds a different one
                  boolean adoptPlaylist = true;
                  // A service without any list simply adopts the new one.
                  Playlist serviceList = audioService.getPlaylist();
                  if(serviceList != null)
                  {
                     Playlist.prepare();
                     if(!serviceList.matches(Radio264822.this.playlist))
                     {
                        if(serviceList.isSamePlaylist(currentPlaylist))
                        {
                           // The service's own index is trusted only when it still points at the
                           // item the service is playing.
                           int currentIndex = serviceList.getCurrentIndex();
                           // Otherwise the playing item is searched in the new list by item, then
                           // by uri. Example: the service's index 3 holds item X but it is playing
                           // Y, which sits at index 5 in the new list, so the current index
                           // becomes 5.
                           if(currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                           {
                              AudioItem audioItem = audioService.getCurrentItem();
                              currentIndex = audioItem != null ? currentPlaylist.indexOf(audioItem) : -1;
                              if(currentIndex == -1 && audioItem != null)
                                 currentIndex = currentPlaylist.indexOfUri(audioItem.uri);
                           }
                           // An item not found gives -1, which fails isValidIndex and leaves the
                           // new list's own current index.
                           if(currentPlaylist.isValidIndex(currentIndex))
                              currentPlaylist.setCurrentIndex(currentIndex);
                        }
                        else
                           adoptPlaylist = false;
                     }
                     // The new list inherits the service's playback state, so rows show playing or
                     // paused correctly.
                     if(adoptPlaylist)
                        currentPlaylist.playerState = audioService.getState();
                  }
                  if(adoptPlaylist)
                  {
                     audioService.setPlaylist(currentPlaylist);
                     audioService.playerType = 3;
                  }
               }

               // updateAdapter also consumes any pending autoplay. savePlaylist then publishes the
               // list to the manager and writes it back to the JSON file.
               updateAdapter();
               savePlaylist();

               // Separate from the adoption above: if the old list was the active one, the service
               // receives the new list even when adoption was skipped.
               if(playlistActive)
               {
                  audioService.setPlaylist(Radio264822.this.playlist);
                  audioService.playerType = 3;
               }

               updateControls();

               // Restarts the blinking label when the service is paused on the reloaded list.
               if(audioService != null && isPlaylistActive())
               {
                  AudioService.PlaybackState state = audioService.getState();
                  if(state == AudioService.PlaybackState.Paused)
                  {
                     if(timeBlinker != null)
                        timeBlinker.start();
                  }
               }
            }
         }
         else if("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be loaded, so a fresh one is built from the track resources.
            expandPlaylist();
         }
         else if("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same replacement as PLAYLIST_LOADED, except that nothing is saved here, because the
            // expand request already asks the manager to save, and updateControls is not called.
            boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist currentPlaylist = Radio264822_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null)
            {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               if(audioService != null && currentPlaylist != null)
               {
                  // The service keeps its own playlist when it holds a different one
                  boolean adoptPlaylist = true;
                  Playlist serviceList = audioService.getPlaylist();
                  if(serviceList != null)
                  {
                     Playlist.prepare();
                     if(!serviceList.matches(Radio264822.this.playlist))
                     {
                        if(serviceList.isSamePlaylist(currentPlaylist))
                        {
                           int currentIndex = serviceList.getCurrentIndex();
                           if(currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                           {
                              AudioItem audioItem = audioService.getCurrentItem();
                              currentIndex = audioItem != null ? currentPlaylist.indexOf(audioItem) : -1;
                              if(currentIndex == -1 && audioItem != null)
                                 currentIndex = currentPlaylist.indexOfUri(audioItem.uri);
                           }
                           if(currentPlaylist.isValidIndex(currentIndex))
                              currentPlaylist.setCurrentIndex(currentIndex);
                        }
                        else
                           adoptPlaylist = false;
                     }
                     if(adoptPlaylist)
                        currentPlaylist.playerState = audioService.getState();
                  }
                  if(adoptPlaylist)
                  {
                     audioService.setPlaylist(currentPlaylist);
                     audioService.playerType = 3;
                  }
               }

               updateAdapter();

               if(playlistActive)
               {
                  audioService.setPlaylist(Radio264822.this.playlist);
                  audioService.playerType = 3;
               }
            }
            // The expansion is finished, so the refresh spinner is collapsed whether or not a list
            // arrived.
            hideRefreshItem();
         }
         else if("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            ;
         }
         else if("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
            // otherwise.
            String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
            if(statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status)
               {
                  case ERROR_LOADING:
                     break;

                  // Only an expansion error affects the screen, by stopping the spinner that
                  // expandPlaylist started.
                  case ERROR_EXPANDING:
                     hideRefreshItem();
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

   /**
    * Asks the playlist manager to rebuild the list from the four track arrays and save it to the
    * JSON file. The manager answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner shows
    * meanwhile.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264822_PlaylistManager.class);
      // The builder is given no tracks here. The manager receives the array resource ids below and
      // fills the list itself.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Radio264822/radio_playlist_1041433_437239_264822";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = this.getClass().getName();
      // The list is published to the manager before the service starts, so the expand request
      // finds a current playlist to work on.
      Radio264822_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264822_track_files);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264822_track_titles);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264822_track_descriptions);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264822_track_types);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264822_playlist.json");
      // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // If the menu is not built yet, this only sets progressPending, and onCreateOptionsMenu
      // replays it.
      updateRefreshItem();
   }

   /**
    * Attaches the current playlist to the list view, restores the saved scroll position, and
    * starts any pending autoplay once a service is bound. It returns early before onCreate has set
    * up the recycler.
    */
   private void updateAdapter()
   {
      if(recycler == null)
         return;
      // The first call creates the adapter with this activity as its context, click listener and
      // context-menu listener. Later calls only swap the list.
      if(recycler.getAdapter() == null)
      {
         recycler.setAdapter(new AudioListAdapter(Radio264822.this, Radio264822.this, Radio264822.this, playlist, R.layout.audio_list_row_radio264822));
      }
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
         if(adapter != null)
            adapter.setPlaylist(playlist);
      }

      // The list index comes from savePosition and defaults to the top row.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if(layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
      // Same autoplay rule as in onServiceConnected: play only when the service is stopped, or
      // paused on another playlist, and clear both flags after the check.
      if(playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayOnStart = false;
         }
         else if (autoPlayOnStart)
         {
            boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
               playTrack(0);
            autoPlayOnStart = false;
         }
      }
   }

   /**
    * Resolves the shuffle mode in order: the saved preference, the current list's mode, the
    * service's mode, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      SharedPreferences prefs = getPrefs();
      // A saved name must match a ShuffleMode constant, because valueOf throws otherwise.
      String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      // The list and the service values are returned as they are, so this can yield null if the
      // list carries no mode.
      if(mode == null)
      {
         if(playlist != null)
            return playlist.shuffleMode;
         if(audioService != null)
            return audioService.getShuffleMode();
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Saves the first fully visible row (0 when none is fully visible), plus the list's player
    * state and current index. When a list exists, its playerState must be non-null because its
    * name is stored.
    */
   private void savePosition()
   {
      if(layoutManager != null)
      {
         // -1 comes back when no row is fully visible, for example on an empty list.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if(playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Called with the toolbar colors. A color of -1 leaves the controls background unchanged.
    * primary goes to applyToolbarColors, where -1 means the theme text color.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int primary)
   {
      if (color != -1)
      {
         toolbarColor = color;
         LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsView != null)
            controlsView.setBackgroundColor(toolbarColor);
      }
      applyToolbarColors(primary);
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   /**
    * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
    * per-activity getPreferences store used for the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Evaluates to "radio_event".
    */
   private static String getAnalyticsKey()
   {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Every receiver registration and unregistration in this activity uses this local manager.
      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio264822_activity_title);

      // The controls layout is inflated into the stub before any control lookup, because the
      // buttons below live inside it.
      ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
      if(musicControlsView != null)
      {
         musicControlsView.setLayoutResource(R.layout.radio_controls);
         // NO_ID leaves the inflated root with the id from its own layout instead of giving it a
         // new one.
         musicControlsView.setInflatedId(View.NO_ID);
         View result = musicControlsView.inflate();
         if (result == null)
            musicControlsView.setVisibility(View.GONE);
      }

      // Each control button exists only if the inflated layout provides it. Missing buttons are
      // skipped.
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);

      if(stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if(stopButton != null)
         stopButton.setOnClickListener(this);

      // The layout must contain this recycler, because it is used without a null check here and in
      // later methods.
      recycler = (RecyclerView)findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      boolean fromNotification = false;
      boolean showDownload = false;
      // Restores the track-info state. A visible dialog or a pending info request sets
      // showDownload, which forces the playlist reload below with a max age of 0.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showDownload = showingTrackInfo;

         lastBadUrl = savedInstanceState.getString("LastBad7Html");

         infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (infoItem != null)
            showDownload = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
            setTrackTitle(statusText);

         // The refresh spinner and menu flags are restored, so a refresh in progress keeps its
         // spinner after rotation.
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null)
      {
         // AutoPlayTrack is honoured only on a fresh creation, so a rotation does not start the
         // track again.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Opening from a notification never triggers autoplay.
      autoPlayOnStart = savedInstanceState == null && !fromNotification;

      // If the manager is not already loading, an expandable list is loaded from the JSON file and
      // a fixed list is built directly from the resources. Otherwise the manager's pending reply
      // will deliver the list.
      if(!Radio264822_PlaylistManager.isLoading(this))
      {
         // Decided from the track type and file arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio264822_track_types, R.array.Radio264822_track_files);
         if(playlistExpandable)
         {
            refreshNeeded = true;
            // 86400000 ms is one day. A restored info dialog forces 0, so the list is reloaded at
            // once.
            long msecs = (showingTrackInfo || showDownload) ? 0 : 86400000L;
            loadPlaylistIfStale(msecs);
         }
         else
         {
            // A non-expandable list is built synchronously, so the adapter fills without waiting
            // for the manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio264822/radio_playlist_1041433_437239_264822";
            builder = builder.fromResources(this, R.array.Radio264822_track_files, R.array.Radio264822_track_titles, R.array.Radio264822_track_descriptions, R.array.Radio264822_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = this.getClass().getName();
            playlist = builder.build();
            updateAdapter();
         }
      }
      else
      {
         // On recreation the restored flags are kept, and only a fresh start recomputes them.
         if(savedInstanceState == null)
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264822_track_types, R.array.Radio264822_track_files);
         // An expansion still running shows its spinner again.
         if(Radio264822_PlaylistManager.isExpanding(this))
            updateRefreshItem();
      }

      // While this screen is in front, the hardware volume keys adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null)
         displayRotation = display.getRotation();

      // -1 takes the control tint from the toolbar theme until onToolbarSwatchReady supplies a
      // color.
      applyToolbarColors(-1);
   }

   /**
    * Creates the two managed dialogs. The info dialog's content view is kept in trackInfoView so
    * onPrepareDialog can fill it on each showing.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      if (id == DIALOG_TRACK_INFO)
      {
         LayoutInflater factory = LayoutInflater.from(this);
         // The view is created once per dialog. onPrepareDialog and onSaveInstanceState read it.
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(Radio264822.this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                     // OK and cancel both clear the flag, so a closed dialog is not recreated
                     // after rotation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }
               )
               .create();
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // An indeterminate progress dialog shown while a metadata task runs.
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Cancelling aborts the running task and clears infoItem, so the request is not
               // saved or resumed.
               if(metadataTask != null)
               {
                  metadataTask.cancel(true);
                  metadataTask = null;
                  infoItem = null;
                  Radio264822.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         }
         );
         dialog = progressDialog;
      }
      else
         dialog = super.onCreateDialog(id);

      return dialog;
   }

   /**
    * For the info dialog, fills each section from the trackInfo fields and hides the heading, rule
    * and text of any empty one. For the progress dialog, starts the metadata lookup for infoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         // The sections are filled only while showingTrackInfo is set and the view exists.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream and description sections all follow the same
            // show-or-hide pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied after layout via post, because the text
                  // height is unknown until then.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  // Description is the last section, so returning here skips nothing.
                  return;
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // The metadata source depends on the item. A stream goes to StreamInfoTask unless its url
         // equals lastBadUrl, in which case empty info is shown at once. An asset goes to
         // AudioInfoTask, and anything else to FileInfoTask. Every path removes this progress
         // dialog before the info dialog shows.
         final AudioItem item = infoItem;
         if (item != null)
         {
            // Streams are queried with StreamInfoTask unless their url already failed, in which
            // case empty info is shown at once.
            if (item.type.isLiveStream())
            {
               if (isNewUrl(item.uri))
               {
                  infoItem = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackListener()
                  {
                     @Override
                     public void onStreamInfo(StreamInfo info)
                     {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String url, int code)
                     {
                        // Codes -1 and -3: the server has no info for this url, so it is kept as
                        // lastBadUrl and not asked again. onStreamInfo follows with empty info.
                        if (code == -1 || code == -3)
                           lastBadUrl = url;
                     }
                  });
                  // Kept so the progress dialog's cancel and onDestroy can abort it.
                  metadataTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }
               // The url matches lastBadUrl, so the dialog opens with the item title and
               // description only.
               showTrackInfo(item, StreamInfo.empty());
               return;
            }
            // Non-stream items share one listener. Assets use AssetInfoTask and everything else
            // uses RemoteInfoTask.
            infoItem = item;
            // Its result may arrive on a task thread, so the dialog work is posted to the main
            // handler.
            TrackInfoListener listener = new TrackInfoListener()
            {
               @Override
               public void onTrackInfo(final TrackInfo info)
               {
                  // Cleared first, so a save or a cancel that follows finds no pending request.
                  metadataTask = null;
                  infoItem = null;
                  if (mainHandler != null)
                  {
                     mainHandler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);

                           trackInfoTitle = item.title;
                           trackInfoShoutcast = "";
                           // A null result leaves artist, album and year empty, and
                           // onPrepareDialog hides those sections.
                           trackInfoArtist = info != null ? info.artist : "";
                           trackInfoAlbum = info != null ? info.album : "";
                           trackInfoYear = info != null ? info.year : "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            };
            // Asset paths are relative to the playlist folder. Example: folder "music" and uri
            // "a.mp3" give "music/a.mp3", while an empty or absent folder keeps the uri alone.
            if (item.isAsset())
            {
               AssetInfoTask audioTask = new AssetInfoTask(listener);
               metadataTask = audioTask;
               try
               {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  audioTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the request is cleared and the dialog still
                  // opens with the item's title and description.
                  e.printStackTrace();
                  metadataTask = null;
                  infoItem = null;
                  if (mainHandler != null)
                  {
                     mainHandler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           showTrackInfo(item, StreamInfo.empty());
                        }
                     });
                  }
                  return;
               }
            }
            // Any other item is read from its uri by RemoteInfoTask.
            RemoteInfoTask fileTask = new RemoteInfoTask(listener);
            metadataTask = fileTask;
            fileTask.execute(new String[]{item.uri});
            return;
         }
         // With no item to look up, for example after a cancelled request, only the progress
         // dialog is removed.
         if (mainHandler != null)
         {
            mainHandler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   /**
    * Aborts a running metadata task so its callback does not post dialogs after destruction.
    */
   @Override
   protected void onDestroy()
   {
      if(metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      infoItem = null;
      // The service reference is dropped here rather than in onStop, so it stays usable while the
      // screen is only stopped.
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Builds the options menu. Share is kept as an always-shown action when shareVisible is set.
    * The refresh item is kept only while refreshNeeded and is remembered for the spinner.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When shareVisible is off, the share item is removed from the menu.
      if(shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // refreshItem is null whenever the item was removed, which makes updateRefreshItem defer the
      // spinner through progressPending.
      if(refreshNeeded)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // Replays a spinner requested before this menu existed.
         if(progressPending)
            updateRefreshItem();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class's three-argument variant finishes the menu.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Handles the options items. Any item left unhandled, including the shuffle items after their
    * mode is set, is also offered to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      switch(item.getItemId())
      {
         // Always only shows the no_current_track toast.
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Both shuffle items save the mode silently.
         case R.id.shuffle_mode_off:
            handled = false;
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_on:
            handled = false;
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

         // Repeat items act only when a list exists. Without one, the base class gets the item.
         case R.id.repeat_mode_off:
            handled = true;
            repeatMode = Playlist.RepeatMode.OFF;
            if(playlist != null)
               setRepeatMode(repeatMode, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            handled = true;
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if(playlist != null)
               setRepeatMode(repeatMode, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_single:
            handled = true;
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if(playlist != null)
               setRepeatMode(repeatMode, null);
            else
               handled = false;
            break;

         // Saves the scroll position before the list is rebuilt, so updateAdapter can restore it
         // afterwards.
         case R.id.refresh:
         {
            handled = true;
            // Then the list is expanded again from the resources, and a Refresh analytics event is
            // logged.
            savePosition();
            expandPlaylist();
            getAnalyticsKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264822");
            break;
         }

         // The share text is built from the first available source, in order: the service's
         // now-playing text (plus the uri for a remote item), a description of the list's current
         // item, then the station name.
         case R.id.share:
         {
            // The now-playing text counts only when it is not the no_track placeholder.
            String status = "";
            if(audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  status = getString(R.string.listening_to, trackTitle);
               AudioItem currentItem = audioService.getCurrentItem();
               if(currentItem != null && currentItem.isRemote())
               {
                  status += (status.length() > 0 ? " " : "") + currentItem.uri;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Used when the service has no track but the list has a current index.
               AudioItem currentItem = playlist.getCurrentItem();
               status = describeItem(currentItem);
            }
            // The station name is the last fallback, used when both earlier sources gave no text.
            if(status.length() == 0)
               status = getString(R.string.listening_to, StationNames.getName(this, stationId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent);
            handled = true;
            break;
         }

         // Sends the service its stop action, if a service is bound.
         case R.id.stop:
            handled = true;
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio264822.this, audioService.getClass());
               startService(intent);
            }
            break;
      }

      // The base class is consulted only for items this switch left unhandled.
      if(handled == false && super.onOptionsItemSelected(item))
         return true;

      return handled;
   }

   /**
    * Builds the long-press menu for row i. The row index is passed as each entry's item id so
    * onContextItemSelected can find the item again.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int i)
   {
      // An index outside the list gives an empty menu.
      if (this.playlist != null && this.playlist.isValidIndex(i))
      {
         AudioItem item = this.playlist.getItem(i);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Only rows with an item get the track-info entry. Rows without one show the generic
            // header.
            menu.add(GROUP_SHOW_TRACK_INFO, i, ID_SHOW_TRACK_INFO, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry also requires telephony, matching the check in setAsMedia.
         if (ringtoneEnabled && hasTelephony())
            menu.add(GROUP_SET_AS_RINGTONE, i, ID_SET_AS_RINGTONE, R.string.audio_context_menu_ringtone);

         if (notificationEnabled)
            menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, i, ID_SET_AS_NOTIFICATION_SOUND, R.string.audio_context_menu_notification_sound);

         if (alarmEnabled)
            menu.add(GROUP_SET_AS_ALARM_SOUND, i, ID_SET_AS_ALARM_SOUND, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            menu.add(GROUP_SHARE, i, ID_SHARE, R.string.audio_context_menu_share);
      }
   }

   /**
    * A negative index is ignored. Otherwise the row plays and a Play event is logged.
    */
   @Override
   public void onItemClick(int i)
   {
      if (i < 0)
         return;
      playTrack(i);
      getAnalyticsKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264822");
   }

   /**
    * The scroll position and player state are saved on every pause.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePosition();
      // A later onRetainCustomNonConfigurationInstance sets it true again during a configuration
      // change.
      configRetained = false;
   }

   /**
    * Marks that the activity is being kept across a configuration change.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * On return to a stopped screen with an expandable list, an expanded but unsaved list is
    * rebuilt, and a saved one is reloaded if older than one day.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if(playlistExpandable)
      {
         AdManager.refresh();

         // Any other manager status leaves the list as it is.
         PlaylistStatus status = Radio264822_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if(status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(86400000L);
      }
   }

   /**
    * Writes the keys that onCreate reads back: track-info fields, the refresh flags and the title
    * text.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // A pending info request is saved only while one exists, and onCreate uses it to force a
      // playlist reload.
      if (infoItem != null)
         outState.putParcelable("GettingTrackInfo", infoItem);
      outState.putString("LastBad7Html", lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The info dialog's scroll offset is read live from its scroll view. Without an open dialog,
      // the offset is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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

      // Saved so a spinner requested before the menu existed is still shown after recreation.
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio264822_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Binds the player service and registers the three local receivers. onStop reverses each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      // The player type preference is reread on every start.
      playerMode = PodcastPreferences.getPlayerType(this);

      // bindRequested stops a second bind between the request and onServiceConnected. onStop
      // clears both flags.
      if(serviceBound == false && bindRequested == false)
      {
         bindRequested = true;
         Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only while its reference is null. onStop
      // unregisters it and nulls the reference.
      if(audioReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
            localBroadcast.registerReceiver(audioReceiver, intentFilter);
      }

      // Receives the ringtone service's success and error broadcasts.
      if(ringtoneReceiver == null)
      {
         IntentFilter intentFilter;
         intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
      }

      // Receives the playlist manager's load, expand, save and error results.
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcast.registerReceiver(playlistReceiver, intentFilter);
      }

      // Uses the service only if it is already bound. Otherwise onServiceConnected refreshes the
      // controls later.
      updateControls();
   }

   /**
    * Syncs the title, time label, polling and buttons with the service, but only when it holds
    * this playlist. Otherwise the controls are left as they are.
    */
   private void updateControls()
   {
      // Nothing is updated without a bound service or when another list is active.
      if (audioService != null && isPlaylistActive())
      {
         if (audioService.hasTrack())
         {
            // The title is refreshed only when the cached title view is null, which playTrack and
            // onStop arrange.
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            if (pos != -1)
               setTimeText(TimeFormatter.format(pos));
            else
               setTimeText("0:00");
            // Polling restarts only while playing and when the time view exists.
            if (audioService.isPlaying() && timeCurrentView != null)
            {
               // The previous callback is removed first, so repeated calls keep a single
               // once-a-second chain.
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000); //Update once per second
            }
         }
         else
         {
            setTimeText("0:00");
         }
         // The buttons are updated whether or not the service has a track.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Undoes onStart. It saves an expandable list, cancels the cache pass, unbinds, unregisters the
    * receivers, and stops the blink and progress timers.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipped while the manager is already saving, so two saves do not run at once.
      if (playlistExpandable && !Radio264822_PlaylistManager.isSaving(this))
         savePlaylist();

      // The cache pass is cancelled and dropped.
      if(cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Both flags are reset, so the next onStart binds again.
      if(serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // Each receiver is unregistered and nulled, so onStart creates it anew.
      if(audioReceiver != null)
      {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if(ringtoneReceiver != null)
      {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Blinking resumes from onServiceConnected when the service is bound again while paused.
      timeBlinker.stop();
      if (seekBar != null)
         seekBar.removeCallbacks(progressUpdater);
      if (timeCurrentView != null)
         timeCurrentView.removeCallbacks(progressUpdater);

      // The view references are dropped, so later code looks them up again. A null title view also
      // makes updateControls reset the title.
      this.trackTitleView = null;
      this.seekBar = null;

      // Any refresh spinner is collapsed and the pending flag cleared.
      hideRefreshItem();
   }

   /**
    * Shows the refresh spinner now if the menu item exists. Otherwise it sets progressPending so
    * onCreateOptionsMenu shows it later.
    */
   private void updateRefreshItem()
   {
      boolean pending = true;
      // The spinner is the expanded action view of the refresh item.
      if(refreshItem != null)
      {
         pending = false;
         MenuItemCompat.expandActionView(refreshItem);
      }
      // Left true only when the item was missing.
      progressPending = pending;
   }

   /**
    * Collapses the spinner if shown, and always cancels a deferred one.
    */
   private void hideRefreshItem()
   {
      if(refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      progressPending = false;
   }

   /**
    * Publishes this activity's list as the manager's current playlist, then asks the manager to
    * write it to the JSON file.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264822.PlaylistManager.action.SAVE", null, this, Radio264822_PlaylistManager.class);
      intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264822_playlist.json");
      // Set before the service starts, because the manager saves whatever list is current.
      Radio264822_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * Handles the return from the write-settings screen opened under request code 50.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Other request codes go straight to the base class.
      if(requestCode == 50)
      {
         if(canWriteSettings())
         {
            // With access granted and a request still pending, the storage permission step runs
            // next.
            if(pendingType != -1 && pendingItem != -1)
               setMediaWithPermission(pendingType, pendingItem);
         }
         else
         {
            // Without access, the pending sound request is dropped.
            pendingType = -1;
            pendingItem = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * True only when a service is bound, a list exists, and the service holds the same playlist.
    */
   private boolean isPlaylistActive()
   {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play hands this list to the service, pause and stop send their
    * service actions, prev and next go through the service or move the local cursor, and the
    * indicators change shuffle or repeat.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         // Play starts the list's current index, or 0 without a list, and logs a Play event.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, Radio264822.this, audioService.getClass());
               // The index and player type travel as extras alongside the list handed over above.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
               startService(intent);
               getAnalyticsKey();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio264822");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, Radio264822.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, Radio264822.this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            // While the service plays this list, it changes the track. Otherwise only the
            // highlighted row moves.
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, Radio264822.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // The list's cursor moves back and all rows are redrawn.
               playlist.previous();
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, Radio264822.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // Advances as a manual step.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recycler.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode counts as
            // OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   /**
    * Without a telephony service, telephony is assumed present. With one, only PHONE_TYPE_NONE
    * counts as absent.
    */
   private boolean hasTelephony()
   {
      boolean available = true;
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A device without a radio reports PHONE_TYPE_NONE.
      if(telephonyManager != null)
      {
         int phoneType = telephonyManager.getPhoneType();
         available = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
      }
      return available;
   }

   /**
    * Before Android 6.0 (M) there is no runtime write-settings grant, so access is assumed. From M
    * on, the system is asked.
    */
   private boolean canWriteSettings()
   {
      return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
   }

   /**
    * Acts on a long-press menu choice. The group selects the action and the item id is the list
    * index.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Entries without an index id (-1) belong to the base class.
      int listIndex = item.getItemId();
      if(listIndex == -1)
         return super.onContextItemSelected(item);
      AudioItem audioItem = null;
      // Most cases return true directly. Those that break fall through to the analytics logging at
      // the end.
      switch(item.getGroupId())
      {
         // Stores the item and opens the progress dialog, whose onPrepareDialog starts the lookup.
         case GROUP_SHOW_TRACK_INFO:
            if (playlist != null)
            {
               audioItem = playlist.getItem(listIndex);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  infoItem = audioItem;
                  // infoItem is read by onPrepareDialog for the progress dialog.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;

         // The three sound groups share one route: the write-settings check first, then storage
         // permission, then setAsMedia. The numbers 1, 2 and 3 match the request codes used later.
         case GROUP_SET_AS_RINGTONE:
            if(ringtoneEnabled)
            {
               if(canWriteSettings())
                  setMediaWithPermission(1, listIndex);
               else
                  requestWriteSettingsPermission(1, listIndex);
            }
            return true;

         case GROUP_SET_AS_NOTIFICATION_SOUND:
            if(notificationEnabled)
            {
               if(canWriteSettings())
                  setMediaWithPermission(2, listIndex);
               else
                  requestWriteSettingsPermission(2, listIndex);
            }
            return true;

         case GROUP_SET_AS_ALARM_SOUND:
            if(alarmEnabled)
            {
               if(canWriteSettings())
                  setMediaWithPermission(3, listIndex);
               else
                  requestWriteSettingsPermission(3, listIndex);
            }
            return true;

         // Shares the item's description as plain text, or the station name when the description
         // is empty.
         case GROUP_SHARE:
            if(shareEnabled)
            {
               Intent intent = null;
               if(playlist != null)
               {
                  AudioItem playlistItem = playlist.getItem(listIndex);
                  if(playlistItem != null)
                  {
                     String status = describeItem(playlistItem);
                     // The station name stands in for an empty description.
                     if(status.length() == 0)
                        status = getString(R.string.listening_to, StationNames.getName(this, stationId));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, status);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if(intent != null)
                  startActivity(intent);
            }
            return true;

         // Downloads a non-live item and passes the cache service a PendingIntent that plays this
         // index once the download finishes, together with a second one that reloads the JSON
         // playlist.
         case GROUP_DOWNLOAD:
            if (playlist != null)
            {
               audioItem = playlist.getItem(listIndex);
               // Live streams and non-downloadable items are ignored.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Separate request codes keep PendingIntents for different rows from matching,
                  // since they share action and component and matching ignores extras.
                  int requestId = RequestCodes.next();
                  Playlist thisPlaylist = playlist;
                  String title = audioItem.title;
                  // The play intent carries the index, the player type, the playlist id and the
                  // manager's action prefix, so it can locate this list later.
                  Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", listIndex);
                  intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                  if(thisPlaylist != null)
                     intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", thisPlaylist.id);
                  intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264822_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty())
                     intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                  // The reload intent gives the service a way to load this list from the JSON
                  // file.
                  Intent loadIntent = Radio264822_PlaylistManager.createLoadIntent(this, "Radio264822_playlist.json");
                  intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pending = PendingIntent.getService(this, requestId, intent, 0);
                  if(pending == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
                  // autoplay carries the same PendingIntent.
                  if(cacheService != null)
                     cacheService.download(audioItem.uri, false, true, pending);
                  else
                  {
                     intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pending);
                     startService(intent);
                  }
                  // Breaking here leads to the Play event logged below.
                  break;
               }
            }
            return true;

         // A bound service cancels the download directly. Otherwise a DOWNLOAD intent with
         // AUTOPLAY false is sent.
         case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null)
            {
               audioItem = playlist.getItem(listIndex);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService != null)
                     cacheService.cancelDownload(audioItem.uri);
                  else
                  {
                     Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;

         case GROUP_PLAY_CACHED_ITEM:
            if (playlist != null && cacheService != null)
            {
               audioItem = playlist.getItem(listIndex);
               if (audioItem != null)
                  cacheService.cancelDownload(audioItem.uri);
            }
            return true;

         // Both groups play the row at once and log a Play event.
         case GROUP_SELECT_AS_NEXT_ITEM:
         case GROUP_ADD_TO_QUEUE:
            playTrack(listIndex);
            break;

         // Pause and stop act only when the row is the current item of the list the service is
         // playing.
         case GROUP_PAUSE_ITEM:
            if(audioService != null && playlist != null)
            {
               // The row must belong to the service's list and be its current index.
               boolean playingUri = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
               if(playingUri)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, Radio264822.this, audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         case GROUP_STOP_ITEM:
            if(audioService != null && playlist != null)
            {
               boolean playingUri = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
               if(playingUri)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, Radio264822.this, audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         // Resets the row's saved progress to 0. If the row is playing, playback is stopped first.
         // The list is redrawn when anything changed.
         case GROUP_REMOVE_AS_NEXT_ITEM:
            if(audioService != null && playlist != null)
            {
               boolean playingUri = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
               boolean updated = false;
               if(playingUri)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  // Stopped synchronously on the service rather than through an intent, so the
                  // progress reset below follows the stop.
                  audioService.stopPlayback();
                  if(cacheService != null)
                     cacheService.updateProgress(playlist.getUri(listIndex), 0);
                  updated = true;
               }
               else if(cacheService != null)
               {
                  // A row that is not playing only has its progress reset, and only when the cache
                  // service is bound.
                  cacheService.updateProgress(playlist.getUri(listIndex), 0);
                  updated = true;
               }
               if(updated)
               {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            return true;

         // A bound cache service deletes the item directly. Otherwise a DELETE intent is sent with
         // the item's uri.
         case GROUP_DELETE_CACHED_ITEM:
            if (playlist != null)
            {
               audioItem = playlist.getItem(listIndex);
               if (audioItem != null)
               {
                  if (cacheService != null)
                     cacheService.deleteItem(audioItem.uri);
                  else
                  {
                     Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }

      // Only reached when playback was started
      getAnalyticsKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264822");
      return true;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Completes a storage permission request from setMediaWithPermission. Codes 1 to 3 pick the
    * sound type, and a grant sets the pending item.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // A denial, or an empty result from an interrupted request, sets nothing.
      switch(requestCode)
      {
         case 1:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMedia(pendingItem, RingtoneManager.TYPE_RINGTONE);
            break;
         }

         case 2:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMedia(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }

         case 3:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsMedia(pendingItem, RingtoneManager.TYPE_ALARM);
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending request is cleared after every result, including codes passed to the base
      // class.
      pendingType = -1;
      pendingItem = -1;
   }
}
