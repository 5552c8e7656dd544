/*
 * Drives a radio screen made of a RecyclerView list of tracks or stations, a play/pause/stop
 * control bar and a track info dialog. Playback is handed to AudioService, and loading, expanding
 * and saving the playlist is handed to Radio264132_PlaylistManager. onCreate builds the playlist
 * or requests it, and onStart binds the audio service and registers local receivers for service
 * and playlist broadcasts. onStop saves, unbinds and unregisters, so broadcasts reach this screen
 * only between those two calls. Commands go out as service intents, and replies come back through
 * onServiceConnected and the receivers, which keep the shared playlist, audioService reference and
 * control views in step. pendingRequestCode and pendingResultCode carry a ringtone choice across
 * the permission round trips, and pendingItem and infoTask track a track-info fetch.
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

public class Radio264132 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
      AudioListAdapter.ContextMenuListener
  {
  /**
   * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the dialog that
   * displays the gathered track details.
   */
  private static final int DLG_TRACK_INFO = 2;
  /**
   * Id of the indeterminate progress dialog shown while track details are fetched; preparing this
   * dialog is what starts the background fetch for pendingItem.
   */
  private static final int DLG_GETTING_INFO = 3;
  /**
   * Request code for the system write-settings screen, kept apart from the runtime permission
   * codes 1 to 3 so onActivityResult can recognise the return and resume the pending ringtone
   * request.
   */
  private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Starts at -1; both share paths pass it to StationNames.getName to build a fallback "listening
   * to" text when the described item yields nothing.
   */
  int fallbackNameId = -1;
  private int toolbarColor;
  /**
   * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) kept while the user passes through
   * permission screens; -1 means no request is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index of the track the pending ringtone request applies to, or -1; every path that
   * clears pendingRequestCode clears this too.
   */
  private int pendingResultCode = -1;
  /**
   * Overwritten in onStart from PodcastPreferences.getPlayerType, so the initial STREAM value
   * holds only until the first start.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Created lazily and reused by showToast, which puts new text on the same toast and shows it
   * again.
   */
  private Toast toast = null;
  /**
   * Default text colour until applyToolbarColors replaces it from the toolbar theme or from the
   * swatch passed to onToolbarSwatchReady.
   */
  private int textColor = -536870913;
  /**
   * Recomputed in applyToolbarColors from the toolbar theme, falling back to the text colour.
   */
  private int accentColor = -536870913;

  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects.
   */
  private boolean serviceBound = false;
  /**
   * Set before each bindService call so onStart does not bind again while a connection is still
   * pending; onStop clears it after unbinding.
   */
  private boolean serviceBinding = false;
  /**
   * Ringtone, notification and alarm actions are gated by these flags, which start false; the
   * context menu only offers entries whose flag is set.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Sharing from the context menu and from the options menu is gated separately by shareEnabled
   * and shareMenuEnabled.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blinkTimer tick; a tick shows the time view when this is true and hides it
   * when false, then inverts it.
   */
  private boolean blinkVisible = false;
  /**
   * Main-thread handler; info-fetch callbacks post their dialog changes through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate, or -1 if no display was returned.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset to
   * -1 after one play attempt.
   */
  private int autoPlayTrack = -1;

  /**
   * Bound playback service; null until onServiceConnected and set back to null in onDestroy.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection once the cache service binds; the download and cache paths use intents
   * instead while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private TrackInfoLoader cacheListener;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  /**
   * Seek bar for the playback position; may be null, in which case progress is shown as text only.
   */
  private SeekBar progressBar;
  private TextView timeCurrentView;
  /**
   * Last text put into the title view; saved in instance state and compared with the no_track
   * string to decide when to blank the title.
   */
  private String statusText;
  /**
   * Whether the playlist is built by the playlist manager from the track resources instead of
   * synchronously; decides the load, save, refresh and restart behaviour.
   */
  private boolean playlistExpandable;
  /**
   * Playlist shown in the list; it may be replaced by the service's copy or by a playlist the
   * manager loaded or expanded.
   */
  private Playlist playlist;

  /**
   * Requests that the first track play once both the service and the playlist are ready; true only
   * for a fresh launch that did not come from the notification.
   */
  private boolean autoPlayOnStart;
  /**
   * True after the framework asks to retain a non-configuration instance; reset in onPause.
   */
  private boolean retained;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a refresh-animation request made before the refresh menu item existed, so
   * onCreateOptionsMenu can start the animation later.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  /**
   * The runnable handed to blinkTimer alternates the current-time view between visible and
   * invisible; the Paused state starts it and the other states stop it and force the view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
    @Override public final void run()
      {
      if (timeCurrentView != null)
        {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Polls the service for the position, updates the time text (and the seek bar when there is
   * one), and reposts itself one second later only while the service is still playing, so polling
   * ends by itself when playback stops. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
    {
    @Override public final void run()
      {
      if (audioService != null)
        {
        if (progressBar == null)
          {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
            {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
          else
            {
            setCurrentTimeText("0:00");
            }

          if (audioService.isPlaying())
            {
            // Without a seek bar the poll is posted on the time view; onStop removes it from both
            // views because it may be on either.
            timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        else
          {
          int currentPosition = audioService.getPosition();
          progressBar.setProgress(currentPosition);
          if (currentPosition != -1)
            {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
          else
            {
            setCurrentTimeText("0:00");
            }

          if (audioService.isPlaying())
            {
            progressBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };

  /**
   * Lowercases the fixed name and appends a suffix: "Radio" becomes "radio" and the result is
   * "radio_event".
   */
  private static String getEventPrefix()
    {
    String appPrefix = "Radio".toLowerCase();
    return appPrefix + "_event";
    }

  /**
   * Builds share text for an item: its title, then album, year and genre in parentheses separated
   * by commas with empty parts skipped, then the URI for remote items; with no title, only the
   * URI. For example, title Song, an empty album, year 1999 and genre Jazz give "Song (1999,
   * Jazz)". The result is always passed through the listening_to string resource, including for a
   * null item.
   */
  private String describeItem(AudioItem item)
    {
    String explanation = "";
    if (item != null)
      {
      String title = item.title;
      if (title != null && title.length() > 0)
        {
        explanation = title;
        String album = item.album;
        String year = item.year;
        String shoutcast = item.genre;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

        if (hasAlbum || hasYear || hasShoutcast)
          {
          String details = " (";
          if (hasAlbum)
            {
            details += album;
            if (hasYear)
              {
              details += ", " + year;
              }
            if (hasShoutcast)
              {
              details += ", " + shoutcast;
              }
            }
          else if (hasYear)
            {
            details += year;
            if (hasShoutcast)
              {
              details += ", " + shoutcast;
              }
            }
          else if (hasShoutcast)
            {
            details += shoutcast;
            }
          details += ")";
          explanation += details;
          }

        // Remote items also carry their URI, separated by a space when text already precedes it.
        if (item.isRemote())
          {
          explanation += (explanation.length() > 0) ? " " + item.uri : item.uri;
          }
        }
      else
        {
        // Without a title the text is just the URI, or stays empty when there is no URI either.
        String url = item.uri;
        if (url != null && url.length() > 0)
          {
          explanation = item.uri;
          }
        }
      }

    return getString(R.string.listening_to, explanation);
    }

  /**
   * Records the request, then checks external storage write permission. If it is missing, the
   * permission is requested, behind a confirmation dialog when the system says a rationale is due,
   * with the request kind (1 to 3) as the request code so onRequestPermissionsResult knows which
   * change to resume. If it is granted, the ringtone change starts immediately.
   */
  private void setRingtoneWithPermission(int ringtoneType, int resultCode)
    {
    pendingRequestCode = ringtoneType;
    pendingResultCode = resultCode;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
            {
            @Override public void onClick(DialogInterface dialog, int which)
              {
              switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                  {
                  // pendingRequestCode is read when the button is tapped, so it still holds the
                  // kind stored at the top of this method.
                  ActivityCompat.requestPermissions(Radio264132.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                  break;
                  }
                // Cancel and any other button drop the pending request so a later permission
                // result cannot apply it.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  {
                  pendingRequestCode = -1;
                  pendingResultCode = -1;
                  break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener()
              {
              @Override public void onCancel(DialogInterface dialog)
                {
                pendingRequestCode = -1;
                pendingResultCode = -1;
                }
              });
        }
      else
        {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            ringtoneType);
        }
      }
    else
      {
      // Request codes 1-3 map to ringtone, notification and alarm (type 4)
      switch (ringtoneType)
        {
        case 1:
          {
          setRingtoneFromItem(resultCode, 1);
          break;
          }
        case 2:
          {
          setRingtoneFromItem(resultCode, 2);
          break;
          }
        case 3:
          {
          setRingtoneFromItem(resultCode, 4);
          break;
          }
        }
      // The request has been handled here, so the pending values are cleared; a kind outside 1 to
      // 3 is dropped without action.
      pendingRequestCode = -1;
      pendingResultCode = -1;
      }
    }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as the
   * maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and PlaylistManagerReceiver falls back to expanding from resources on the latter.
   */
  private void loadPlaylist(long maxAgeMillis)
    {
    Intent startIntent = new Intent("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.LOAD", null, this,
      Radio264132_PlaylistManager.class);
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
      "Radio264132_playlist.json");
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(startIntent);
    }

  @Override protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Radio264132_activity_title);
    }

  @Override protected String getActivityTypeForAnalytics()
    {
    return "Radio";
    }

  /**
   * Class names of possible parent activities come from a string array resource.
   */
  @Override public String[] getParentClassNamesArray()
    {
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override protected boolean getHandleCustomWindowColor()
    {
    return false;
    }

  @Override protected boolean isDetailActivity()
    {
    return false;
    }

  /**
   * Delegates to the shared ParentChecker with the fixed key "material".
   */
  @Override protected boolean isParentReachable()
    {
    return parentChecker.isReachable(this, "material");
    }

  @Override protected boolean isToolbarEnabled()
    {
    return true;
    }

  /**
   * Returning from the write-settings screen: if access is now granted and a request is still
   * pending, the ringtone flow is retried through setRingtoneWithPermission, which goes on to
   * check storage permission. If access is still missing, the pending request is dropped. Other
   * request codes go only to the superclass.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE)
      {
      if (canWriteSettings())
        {
        if (pendingRequestCode != -1 && pendingResultCode != -1)
          {
          setRingtoneWithPermission(pendingRequestCode, pendingResultCode);
          }
        }
      else
        {
        pendingRequestCode = -1;
        pendingResultCode = -1;
        }
      }
    super.onActivityResult(requestCode, resultCode, data);
    }

  @Override public void onBackPressed()
    {
    super.onBackPressed();
    }

  /**
   * Dispatches taps on the control bar and the mode indicators. Play, pause and stop act only once
   * the service is bound. Previous and next send commands to the service when it plays this
   * playlist; otherwise they only move this playlist's selection and redraw the list.
   */
  @Override public void onClick(View view)
    {
    // A null view gives -1 but returns before any id is compared.
    int viewId = view != null ? view.getId() : -1;
    if (view == null)
      {
      return;
      }

    if (viewId == R.id.play)
      {
      if (audioService != null)
        {
        // The service receives this playlist before the play command so the track index sent with
        // it refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent startIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        // Plays the playlist's current index, or 0 when there is no playlist.
        int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
        startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playIndex);
        startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
        startService(startIntent);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264132");
        }
      }
    else if (viewId == R.id.pause)
      {
      if (audioService != null)
        {
        Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass());
        startService(startIntent);
        }
      }
    else if (viewId == R.id.stop)
      {
      if (audioService != null)
        {
        Intent startIntent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
        startService(startIntent);
        }
      }
    else if (viewId == R.id.prev)
      {
      if (isPlayingThisPlaylist())
        {
        Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
          audioService.getClass());
        startService(startIntent);
        }
      else
        {
        // Another playlist (or none) is playing, so only the local selection moves and the service
        // is left alone.
        if (playlist != null)
          {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG);
          toast.show();
          }
        }
      }
    else if (viewId == R.id.next)
      {
      if (isPlayingThisPlaylist())
        {
        Intent startIntent = new Intent(audioService.getNextAction(), null, this,
          audioService.getClass());
        startService(startIntent);
        }
      else
        {
        if (playlist != null)
          {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            {
            adapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG);
          toast.show();
          }
        }
      }
    else if (viewId == R.id.indicator_shuffle)
      {
      // Toggles between sequential and shuffle, persisting the new mode and toasting its state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
        }
      else
        {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
        }
      }
    else if (viewId == R.id.indicator_repeat)
      {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat mode
      // counts as OFF, so the first tap turns on single-track repeat.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode)
        {
        case OFF:
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
          }
        case ONE_TRACK:
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
          }
        case ALL_TRACKS:
          {
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
          }
        }
      }
    }

  @Override public boolean onContextItemSelected(MenuItem item)
    {
    // The item id carries the track index and the group id carries the action.
    // onCreateItemContextMenu uses groups 1 to 4 and 6.
    int index = item.getItemId();
    // Groups 11 to 19 cover download, cache and playback actions. An item id of -1 or an unknown
    // group goes to the superclass, and every handled group returns true even when a flag or state
    // check skips the action.
    if (index == -1)
      {
      return super.onContextItemSelected(item);
      }

    int category = item.getGroupId();

    int message;
    AudioItem track;
    switch (category)
      {
      case 1: // Ringtone
        {
        // With the flag off, the selection is still consumed without doing anything.
        if (ringtoneEnabled)
          {
          // With settings write access the flow continues to the storage check; otherwise
          // requestWriteSettingsPermission sends the user to the system screen first and
          // onActivityResult resumes from there.
          if (canWriteSettings())
            {
            setRingtoneWithPermission(1, index);
            }
          else
            {
            requestWriteSettingsPermission(1, index);
            }
          }
        return true;
        }
      case 2: // Notification sound
        {
        if (notificationEnabled)
          {
          if (canWriteSettings())
            {
            setRingtoneWithPermission(2, index);
            }
          else
            {
            requestWriteSettingsPermission(2, index);
            }
          }
        return true;
        }
      case 3: // Alarm sound
        {
        if (alarmEnabled)
          {
          if (canWriteSettings())
            {
            setRingtoneWithPermission(3, index);
            }
          else
            {
            requestWriteSettingsPermission(3, index);
            }
          }
        return true;
        }
      case 4: // Share
        {
        if (shareEnabled)
          {
          Intent intent = null;
          if (playlist != null)
            {
            track = playlist.getItem(index);
            if (track != null)
              {
              String description = describeItem(track);
              // Falls back to naming the station when the described text is empty.
              if (description.length() == 0)
                {
                description = getString(R.string.listening_to,
                  StationNames.getName(this, this.fallbackNameId));
                }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
              }
            else
              {
              message = R.string.error_could_not_get_selected_item;
              Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
              toast.show();
              }
            }
          else
            {
            message = R.string.error_no_playlist;
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            }

          if (intent != null)
            {
            startActivity(intent);
            }
          }
        return true;
        }
      case 6: // Track info
        {
        if (playlist != null)
          {
          track = playlist.getItem(index);
          if (track != null)
            {
            track.type.isLiveStream();
            // onPrepareDialog for DLG_GETTING_INFO reads pendingItem to start the fetch, so it
            // must be set before showDialog.
            pendingItem = track;
            showDialog(DLG_GETTING_INFO);
            }
          }
        return true;
        }
      case 11: // Download and play
        {
        if (playlist != null)
          {
          track = playlist.getItem(index);
          // Only downloadable tracks that are not live streams can be downloaded.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream())
            {
            int requestCode = RequestCodes.next();
            Playlist playlistCopy = playlist;
            String title = track.title;

            // Builds the play intent handed to the cache service: it plays the track at this index
            // and carries the playlist id, the manager's action prefix, the title when present,
            // and a pending intent that loads the saved playlist file.
            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
              this, AudioService.class);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            if (playlistCopy != null)
              {
              playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                playlistCopy.id);
              }
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
              Radio264132_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              {
              playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
              }

            Intent loadIntent = Radio264132_PlaylistManager.createLoadIntent(this,
              "Radio264132_playlist.json");
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(),
                loadIntent, 0));

            // Wraps the play intent so the cache service can start it once the download is
            // requested with autoplay.
            PendingIntent pendingIntent = PendingIntent.getService(this,
              requestCode, playIntent, 0);
            if (pendingIntent != null)
              {
              // A bound cache service is called directly; otherwise the same URI and play intent
              // go through a DOWNLOAD intent with AUTOPLAY set to true.
              if (audioCacheService != null)
                {
                audioCacheService.download(track.uri, false, true, pendingIntent);
                }
              else
                {
                Intent startIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(startIntent);
                }

              getEventPrefix();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio264132");
              return true;
              }

            // Reached only when PendingIntent.getService returned null.
            message = R.string.error_unable_to_start_audio_service;
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            }
          }
        return true;
        }
      case 12: // Download
        {
        if (playlist != null)
          {
          track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream())
            {
            // Queued without autoplay: either directly, or through a DOWNLOAD intent with AUTOPLAY
            // false.
            if (audioCacheService != null)
              {
              audioCacheService.queueDownload(track.uri);
              }
            else
              {
              Intent startIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              startIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
              startIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
              startService(startIntent);
              }
            }
          }
        return true;
        }
      case 13: // Cancel download
        {
        if (playlist != null && audioCacheService != null)
          {
          track = playlist.getItem(index);
          if (track != null)
            {
            audioCacheService.cancelDownload(track.uri);
            }
          }
        return true;
        }
      // Groups 14 and 15 both play the track at the index and log the event.
      case 14:
      case 15: // Play
        {
        playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264132");
        return true;
        }
      case 16: // Pause
        {
        // Pause and stop act only when the selected row is the service's current track in this
        // same playlist; requests for other rows are ignored.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent startIntent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
          startService(startIntent);
          }
        return true;
        }
      case 17: // Stop
        {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent startIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(startIntent);
          }
        return true;
        }
      case 18: // Reset progress
        {
        // Clears the saved position for the track. If it is the service's current track in this
        // playlist, playback is stopped first and the cache service, when bound, stores position
        // 0. For other tracks only the cache service can reset the position, so nothing happens
        // while it is unbound. The list redraws whenever something was done.
        if (audioService != null && playlist != null)
          {
          boolean responded = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            audioService.stopPlayback();
            if (audioCacheService != null)
              {
              audioCacheService.updateProgress(playlist.getUri(index), 0);
              }
            responded = true;
            }
          else if (audioCacheService != null)
            {
            audioCacheService.updateProgress(playlist.getUri(index), 0);
            responded = true;
            }

          if (responded)
            {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              {
              adapter.notifyDataSetChanged();
              }
            }
          }
        return true;
        }
      case 19: // Delete cached file
        {
        // Deletes the cached copy directly, or through a DELETE intent when the cache service is
        // not bound.
        if (playlist != null)
          {
          track = playlist.getItem(index);
          if (track != null)
            {
            if (audioCacheService != null)
              {
              audioCacheService.deleteItem(track.uri);
              }
            else
              {
              Intent startIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              startIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
              startService(startIntent);
              }
            }
          }
        return true;
        }
      default:
        {
        return super.onContextItemSelected(item);
        }
      }
    }

  @Override public void onCreate(Bundle savedInstanceState)
    {
    // Order matters below: the control layout is inflated into the stub before the buttons are
    // looked up, the RecyclerView is ready before refreshList, and saved state is restored before
    // choosing whether to load or build the playlist.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio264132_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
      {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null)
        {
        viewStub.setVisibility(View.GONE);
        }
      }

    // Each button is looked up only if it has not been found already, then registers this activity
    // as its click listener.
    if (playButton == null)
      {
      playButton = (ImageButton) findViewById(R.id.play);
      }

    if (playButton != null)
      {
      playButton.setOnClickListener(this);
      }

    if (pauseButton == null)
      {
      pauseButton = (ImageButton) findViewById(R.id.pause);
      }

    if (pauseButton != null)
      {
      pauseButton.setOnClickListener(this);
      }

    if (stopButton == null)
      {
      stopButton = (ImageButton) findViewById(R.id.stop);
      }

    if (stopButton != null)
      {
      stopButton.setOnClickListener(this);
      }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
    // relayout of itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingTrackInfo;
    boolean gettingTrackInfo;
    // Restores the info dialog state, the last stream URL whose info fetch failed, the title text,
    // and the refresh and playlist flags; a restored pendingItem means an info fetch was still in
    // progress.
    if (savedInstanceState != null)
      {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = this.pendingItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        {
        setTrackTitle(statusText);
        }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
    else
      {
      showingTrackInfo = false;
      gettingTrackInfo = false;
      }

    boolean launchedFromNotification = false;
    Intent launcherIntent = getIntent();
    if (launcherIntent != null)
      {
      // AutoPlayTrack is honoured only on a fresh launch; after a recreation -1 keeps it from
      // playing again.
      autoPlayTrack = (savedInstanceState == null) ? launcherIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      launchedFromNotification = launcherIntent.getBooleanExtra("fromNotification", false);
      }

    // A fresh launch that did not come from the notification plays automatically once the service
    // and playlist are ready.
    autoPlayOnStart = (savedInstanceState == null) && !launchedFromNotification;

    // Unless the playlist manager is already loading, either load the saved
    // playlist or build one from the resources.
    if (!Radio264132_PlaylistManager.isLoading(this))
      {
      // Expandable playlists go through the playlist manager asynchronously; other playlists are
      // built at once from the resource arrays and shown.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio264132_track_types,
        R.array.Radio264132_track_files);
      if (playlistExpandable)
        {
        needRefreshAction = true;
        // Max age is 0 while the info dialog is showing or being fetched, otherwise one day: 1000
        // × 60 × 60 × 24 = 86,400,000 ms.
        long maxAgeMillis = (showingTrackInfo || gettingTrackInfo)
          ? 0 : (1000 * 60 * 60 * 24);
        loadPlaylist(maxAgeMillis);
        }
      else
        {
        // Uses the same path, source, repeat mode and id as expandPlaylist, with the shuffle mode
        // from getPlaylistMode.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264132/radio_playlist_1041433_437239_264132";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
            R.array.Radio264132_track_files,
            R.array.Radio264132_track_titles,
            R.array.Radio264132_track_descriptions,
            R.array.Radio264132_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getPlaylistMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id.
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshList();
        }
      }
    else // It's loading: restore the refresh animation if it is expanding.
      {
      // After a recreation the restored flags are kept; on a fresh start while a load is running
      // they are recomputed from the resources.
      if (savedInstanceState == null)
        {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio264132_track_types, R.array.Radio264132_track_files);
        needRefreshAction = playlistExpandable;
        }

      // A running expansion keeps the refresh animation going; if the menu does not exist yet,
      // showRefreshAnimation remembers the request.
      if (Radio264132_PlaylistManager.isExpanding(this))
        {
        showRefreshAnimation();
        }
      }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ads if appropriate.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      {
      rotation = display.getRotation();
      }

    // Theme toolbar
    applyToolbarColors(-1);
    }

  /**
   * Create a Dialog with the specified ID.
   */
  @Override protected Dialog onCreateDialog(int dialogId)
    {
    // Only the two dialog ids above are built here; any other id goes to the superclass.
    switch (dialogId)
      {
      case DLG_TRACK_INFO:
        {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            // Closing the dialog either way clears showingTrackInfo, so a recreation does not show
            // it again.
            @Override public void onClick(DialogInterface dialog, int id)
              {
              showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override public void onCancel(DialogInterface dialog)
              {
              showingTrackInfo = false;
              }
            });
        return dialog.create();
        }

      case DLG_GETTING_INFO:
        {
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and forgets the item; when no task is
        // running the cancel leaves the fields as they are.
        gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          @Override public void onCancel(DialogInterface dialog)
            {
            if (infoTask != null)
              {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DLG_GETTING_INFO);
              }
            }
          });
        return gettingTrackInfoDialog;
        }
      }

    return super.onCreateDialog(dialogId);
    }

  @Override public boolean onCreateOptionsMenu(Menu menu)
    {
    // Adjusts the inflated menu: the share item is pinned to the toolbar or removed, and the
    // refresh item is kept only when needRefreshAction is set. A refresh animation requested
    // before the menu existed starts once the item is available.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Add an option to share the current song/station.
    if (this.shareMenuEnabled)
      {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
          {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      {
      menu.removeItem(R.id.share);
      }

    // Remove refresh menu item if not expandable.
    if (this.needRefreshAction)
      {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        {
        showRefreshAnimation();
        }
      }
    else
      {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }

    return super.onCreateOptionsMenu(inflater, menu, true);
    }

  @Override public void onDelayedAdLoad()
    {
    // Reloads the content ad when the superclass signals a delayed ad load.
    super.onDelayedAdLoad();

    // Add ads if appropriate.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
    }

  @Override protected void onDestroy()
    {
    // Cancels a running info fetch and drops the references to the pending item and the service
    // before the activity goes away.
    if (infoTask != null)
      {
      infoTask.cancel(true);
      infoTask = null;
      }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
    }

  @Override public boolean onOptionsItemSelected(MenuItem item)
    {
    // Items not handled here, or handled with responded set to false, fall through to the
    // superclass; the shuffle items apply the mode and still pass the item on.
    boolean responded = true;
    int itemId = item.getItemId();
    switch (itemId)
      {
      case R.id.goto_current_track:
        {
        // Always reports that there is no current track.
        int message = R.string.no_current_track;
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
        break;
        }
      case R.id.refresh:
        {
        // Saves the list position, then asks the manager to rebuild the playlist from resources,
        // which starts the refresh animation.
        savePlaybackPosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio264132");
        break;
        }
      case R.id.share:
        {
        // Prefers the service's now-playing text, ignoring the no_track placeholder, followed by
        // the stream URI for remote items. With no track in the service it describes the
        // playlist's current item, and as a last resort it names the station.
        String description = "";
        if (audioService != null && audioService.hasTrack())
          {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track)))
            {
            description = getString(R.string.listening_to, trackTitle);
            }

          AudioItem streamTrack = audioService.getCurrentItem();
          if (streamTrack != null && streamTrack.isRemote())
            {
            if (description.length() > 0)
              description += " ";
            description += streamTrack.uri;
            }
          }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
          AudioItem selectedItem = playlist.getCurrentItem();
          description = describeItem(selectedItem);
          }

        if (description.length() == 0)
          {
          description = getString(R.string.listening_to,
            StationNames.getName(this, this.fallbackNameId));
          }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        break;
        }
      case R.id.repeat_mode_off:
        {
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          }
        else
          {
          responded = false;
          }
        break;
        }
      case R.id.repeat_mode_single:
        {
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          }
        else
          {
          responded = false;
          }
        break;
        }
      case R.id.repeat_mode_all:
        {
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          }
        else
          {
          responded = false;
          }
        break;
        }
      case R.id.shuffle_mode_off:
        {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        responded = false;
        break;
        }
      case R.id.shuffle_mode_on:
        {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        responded = false;
        break;
        }
      case R.id.stop:
        {
        if (audioService != null)
          {
          Intent startIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(startIntent);
          }
        break;
        }
      default:
        {
        responded = false;
        break;
        }
      }

    if (!responded)
      {
      responded = super.onOptionsItemSelected(item);
      if (responded)
        {
        return true;
        }
      }

    return responded;
    }

  @Override protected void onPause()
    {
    // Persists the list position and current track whenever the activity leaves the foreground.
    super.onPause();
    savePlaybackPosition();
    retained = false;
    }

  @Override protected void onPrepareDialog(int dialogId, final Dialog dialog)
    {
    // For the info dialog, fills each section and hides its heading, divider and text together
    // when the value is empty. For the progress dialog, starts the fetch for pendingItem. Live
    // streams use StreamInfoTask unless that URL failed before; assets are read through an asset
    // file descriptor; other items use RemoteInfoTask. On success each path swaps the progress
    // dialog for the info dialog.
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == DLG_TRACK_INFO)
      {
      if (showingTrackInfo && trackInfoView != null)
        {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          {
          String titleText;
          // An empty or missing title shows the track_has_no_title string instead.
          if (trackInfoTitle == null || trackInfoTitle.length() == 0)
            {
            titleText = getString(R.string.track_has_no_title);
            }
          else
            {
            titleText = trackInfoTitle;
            }

          titleView.setText(titleText);
          }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
          if (artistHeading != null)
            {
            artistHeading.setVisibility(View.VISIBLE);
            }
          if (artistLine != null)
            {
            artistLine.setVisibility(View.VISIBLE);
            }
          if (artistView != null)
            {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (artistHeading != null)
            {
            artistHeading.setVisibility(View.GONE);
            }
          if (artistLine != null)
            {
            artistLine.setVisibility(View.GONE);
            }
          if (artistView != null)
            {
            artistView.setVisibility(View.GONE);
            }
          }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
          if (albumHeading != null)
            {
            albumHeading.setVisibility(View.VISIBLE);
            }
          if (albumLine != null)
            {
            albumLine.setVisibility(View.VISIBLE);
            }
          if (albumView != null)
            {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (albumHeading != null)
            {
            albumHeading.setVisibility(View.GONE);
            }
          if (albumLine != null)
            {
            albumLine.setVisibility(View.GONE);
            }
          if (albumView != null)
            {
            albumView.setVisibility(View.GONE);
            }
          }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
          if (yearHeading != null)
            {
            yearHeading.setVisibility(View.VISIBLE);
            }
          if (yearLine != null)
            {
            yearLine.setVisibility(View.VISIBLE);
            }
          if (yearView != null)
            {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (yearHeading != null)
            {
            yearHeading.setVisibility(View.GONE);
            }
          if (yearLine != null)
            {
            yearLine.setVisibility(View.GONE);
            }
          if (yearView != null)
            {
            yearView.setVisibility(View.GONE);
            }
          }

        View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView streamView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
          if (streamHeading != null)
            {
            streamHeading.setVisibility(View.VISIBLE);
            }
          if (streamLine != null)
            {
            streamLine.setVisibility(View.VISIBLE);
            }
          if (streamView != null)
            {
            streamView.setText(trackInfoShoutcast);
            streamView.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (streamHeading != null)
            {
            streamHeading.setVisibility(View.GONE);
            }
          if (streamLine != null)
            {
            streamLine.setVisibility(View.GONE);
            }
          if (streamView != null)
            {
            streamView.setVisibility(View.GONE);
            }
          }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
          if (descriptionHeading != null)
            {
            descriptionHeading.setVisibility(View.VISIBLE);
            }
          if (descriptionLine != null)
            {
            descriptionLine.setVisibility(View.VISIBLE);
            }
          if (descriptionView != null)
            {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              {
              // Posting delays the scroll until the view has been laid out with the new
              // description text.
              scrollView.post(new Runnable()
                {
                @Override public void run()
                  {
                  scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        else
          {
          if (descriptionHeading != null)
            {
            descriptionHeading.setVisibility(View.GONE);
            }
          if (descriptionLine != null)
            {
            descriptionLine.setVisibility(View.GONE);
            }
          if (descriptionView != null)
            {
            descriptionView.setVisibility(View.GONE);
            }
          }
        }
      }
    else if (dialogId == DLG_GETTING_INFO)
      {
      final AudioItem item = pendingItem;
      if (item != null)
        {
        if (item.type.isLiveStream())
          {
          // A URL whose stream info fetch failed before is not fetched again; empty stream info is
          // shown instead.
          if (isNewHtml(item.uri))
            {
            pendingItem = item;
            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
              {
              @Override public void onStreamInfo(StreamInfo streamInfo)
                {
                showTrackInfo(item, streamInfo);
                }

              @Override public void onError(String url, int code)
                {
                // Codes -1 and -3 mark the URL so isNewHtml skips it next time; other codes leave
                // it eligible for another fetch.
                if (code == -1 || code == -3)
                  {
                  lastBadHtml = url;
                  }
                }
              };

            StreamInfoTask streamTask = new StreamInfoTask(listener);
            infoTask = streamTask;
            streamTask.execute(item.uri);
            return;
            }

          showTrackInfo(item, StreamInfo.empty());
          return;
          }

        pendingItem = item;
        TrackInfoListener listener = new TrackInfoListener()
          {
          @Override public void onTrackInfo(final TrackInfo trackInfo)
            {
            // Clears the fetch state, then posts the dialog swap through the main handler.
            infoTask = null;
            pendingItem = null;
            if (handler != null)
              {
              handler.post(new Runnable()
                {
                @Override public void run()
                  {
                  removeDialog(DLG_GETTING_INFO);
                  // Fills title, description and an empty stream section first, then overlays
                  // artist, album and year from the result; a null result leaves them empty.
                  fillTrackInfo(item, StreamInfo.empty());
                  trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                  trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                  trackInfoYear = trackInfo != null ? trackInfo.year : "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DLG_TRACK_INFO);
                  }
                });
              }
            }
          };

        if (item.isAsset())
          {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;
          try
            {
            String fromUri = item.uri;
            // Asset paths are relative to the playlist folder when one is set; for example, folder
            // "radio" and URI "a.mp3" give "radio/a.mp3".
            String filesDir = (playlist != null) ? playlist.folder : null;
            if (filesDir != null && !"".equals(filesDir))
              {
              fromUri = filesDir + "/" + fromUri;
              }

            AssetFileDescriptor afd = getAssets().openFd(fromUri);
            assetTask.execute(afd);
            }
          catch (IOException ioe)
            {
            // When the asset cannot be opened the fetch is abandoned and an error toast replaces
            // the progress dialog.
            ioe.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null)
              {
              handler.post(new Runnable()
                {
                @Override public void run()
                  {
                  removeDialog(DLG_GETTING_INFO);
                  Toast toast = Toast.makeText(Radio264132.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                  toast.show();
                  }
                });
              }
            }
          return;
          }

        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        infoTask = remoteTask;
        remoteTask.execute(item.uri);
        }
      else if (handler != null)
        {
        // With no pending item there is nothing to fetch, so the progress dialog is removed.
        handler.post(new Runnable()
          {
          @Override public void run()
            {
            removeDialog(DLG_GETTING_INFO);
            }
          });
        }
      }
    }

  @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
    return super.onPrepareOptionsMenu(menu);
    }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    // Request codes 1 to 3 are the ringtone kinds from setRingtoneWithPermission; a grant applies
    // the change to pendingResultCode's track, with kind 3 mapped to type 4 for the alarm. A
    // denial does nothing, other codes go to the superclass, and the pending request is cleared in
    // every case.
    switch (requestCode)
      {
      case 1:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneFromItem(pendingResultCode, 1);
          }
        break;
        }
      case 2:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneFromItem(pendingResultCode, 2);
          }
        break;
        }
      case 3:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneFromItem(pendingResultCode, 4);
          }
        break;
        }
      default:
        {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
        }
      }

    // All instances of this handler will reset the pending requests
    pendingRequestCode = -1;
    pendingResultCode = -1;
    }

  @Override protected void onRestart()
    {
    // For expandable playlists, refreshes ads and brings the playlist up to date from the
    // manager's stored status: an expanded playlist is expanded again, and a saved one is reloaded
    // if it is under a day old.
    super.onRestart();

    // Only an expandable playlist is expanded or reloaded on restart.
    if (playlistExpandable)
      {
      AdManager.refresh();

      PlaylistStatus status = Radio264132_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        {
        expandPlaylist();
        }
      else if (status == PlaylistStatus.SAVED)
        {
        // Loading a saved playlist updates ui when done.
        loadPlaylist(1000 * 60 * 60 * 24);
        }
      }
    }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }

  @Override protected void onResume()
    {
    super.onResume();
    }

  @Override public Object onRetainCustomNonConfigurationInstance()
    {
    // Marks that a configuration change is retaining this instance; onPause resets the flag.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  @Override public void onSaveInstanceState(Bundle outState)
    {
    // Stores everything onCreate reads back. The scroll offset is taken from the live dialog only
    // while it is showing; otherwise the key is left out and onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      {
      outState.putParcelable("GettingTrackInfo", pendingItem);
      }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
    }

  @Override protected void onStart()
    {
    // Binds to the audio service and registers the three local receivers, each guarded so repeated
    // starts do not bind or register twice; onStop undoes all of them. The closing
    // updatePlaybackUi does nothing until audioService has been set.
    super.onStart();

    // Reads the preferred player type each time the activity becomes visible.
    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
      {
      serviceBinding = true;
      Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then sets serviceBound
      // and audioService.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

    if (audioReceiver == null)
      {
      IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
      }

    if (ringtoneReceiver == null)
      {
      IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
      }

    if (playlistReceiver == null)
      {
      IntentFilter localFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localFilter.addAction("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localFilter.addAction("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localFilter.addAction("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localFilter.addAction("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        {
        broadcastManager.registerReceiver(playlistReceiver, localFilter);
        }
      }

    updatePlaybackUi();
    }

  @Override protected void onStop()
    {
    // Saves an expandable playlist unless a save is already running, cancels the cache sync,
    // unbinds and unregisters everything set up in onStart, stops the blink and the progress poll,
    // and drops cached views so they are looked up again.
    super.onStop();

    if (playlistExpandable
        && !Radio264132_PlaylistManager.isSaving(this))
      {
      savePlaylist();
      }

    if (this.cacheTask != null)
      {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
      }

    if (serviceBound)
      {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
      }

    if (audioReceiver != null)
      {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
      }

    if (ringtoneReceiver != null)
      {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
      }

    if (playlistReceiver != null)
      {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
      }

    // Blinking resumes from onServiceConnected when the service is bound again while paused.
    blinkTimer.stop();

    if (progressBar != null)
      {
      progressBar.removeCallbacks(progressUpdater);
      }

    if (timeCurrentView != null)
      {
      timeCurrentView.removeCallbacks(progressUpdater);
      }

    // Cleared so that setTrackTitle and the next updatePlaybackUi find the views again.
    trackTitleView = null;
    progressBar = null;

    stopRefreshAnimation();
    }

  @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    // A toolbar colour of -1 leaves the control bar background unchanged; the text colour, where
    // -1 means take it from the theme, is applied to the controls either way.
    if (toolbarColor != -1)
      {
      this.toolbarColor = toolbarColor;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null)
        {
        linearLayout.setBackgroundColor(this.toolbarColor);
        }
      }

    applyToolbarColors(textColor);
    }

  @Override protected void onUserLeaveHint()
    {
    }

  @Override protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  private boolean isPlayingThisPlaylist()
    {
    // True only when the service is bound and its playlist is the same playlist as this one;
    // buttons, receivers and the UI refresh use it to ignore playback of other playlists.
    return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

  private boolean canWriteSettings()
    {
    boolean isAllowed;
    // Before Android 6.0 (API 23) the write-settings permission is granted at install time, so it
    // counts as allowed; from 6.0 on, Settings.System.canWrite decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      {
      isAllowed = true;
      }
    else
      {
      isAllowed = Settings.System.canWrite(this);
      }
    return isAllowed;
    }

  private boolean isPhoneAvailable()
    {
    boolean present = false;
    TelephonyManager telephony = (TelephonyManager)this.getSystemService(
      Context.TELEPHONY_SERVICE);
    // A missing telephony service is treated as a phone being present; otherwise any phone type
    // other than NONE counts.
    if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
      {
      present = true;
      }
    return present;
    }

  ////////////////////////////////////////////////////////////////////
  // Public interface
  ////////////////////////////////////////////////////////////////////

  @Override public final void onItemClick(int index)
    {
    // Negative indexes from the adapter are ignored; otherwise the tapped row plays and the event
    // is logged.
    if (index < 0)
      {
      return;
      }

    playTrackAt(index);

    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio264132");
    }

  @Override public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
    // Every entry uses the playlist index as its item id and the action as its group id, which
    // onContextItemSelected decodes. An invalid index yields an empty menu, and the ringtone entry
    // also needs a phone.
    if (playlist != null && playlist.isValidIndex(index))
      {
      AudioItem item = playlist.getItem(index);
      if (item != null)
        {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
        }
      else
        {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

      if (ringtoneEnabled && isPhoneAvailable())
        {
        menu.add(1, index, 0,
          R.string.audio_context_menu_ringtone);
        }
      if (notificationEnabled)
        {
        menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
        }
      if (alarmEnabled)
        {
        menu.add(3, index, 0,
          R.string.audio_context_menu_alarm_sound);
        }
      if (shareEnabled)
        {
        menu.add(4, index, 0,
          R.string.audio_context_menu_share);
        }
      }
    }

  private void setRingtoneFromItem(int index, int type)
    {
    // Hands the item, its folder and the type to SetRingtoneService after checking that external
    // storage is mounted, the index is valid, the item is not a live stream and, for type 1 only,
    // that the device has a phone. Each failed check shows a toast, naming the ringtone kind where
    // the message takes one. type is 1, 2 or 4, the values getRingtoneTypeName accepts.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
      int message;
      if (playlist != null)
        {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null)
          {
          if (item.type.isLiveStream())
            {
            message = R.string.unable_to_set_live_stream;
            String text = getString(message, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
          else
            {
            if (isPhoneAvailable() || type != 1)
              {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
              }
            else
              {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
              }
            }
          }
        else
          {
          message = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
      else
        {
        message = R.string.error_no_playlist;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
    else
      {
      int message = R.string.unable_to_set_no_external_storage;
      String ringtoneTypeName = getRingtoneTypeName(type);
      String text = getString(message, ringtoneTypeName);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
    }

  ////////////////////////////////////////////////////////////////////
  // AudioService Binder
  ////////////////////////////////////////////////////////////////////

  private ServiceConnection audioConnection = new ServiceConnection()
    {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder)
      {
      // Takes the service from the binder's reference, refreshes the controls and resumes blinking
      // if this playlist is paused. If the service holds a non-empty copy of the same playlist,
      // that copy is adopted together with its position; if it holds an empty one or none, this
      // playlist is given to it; a different non-empty playlist stays in place. Then
      // AutoPlayTrack, or track 0 on a fresh start, plays only when the service is stopped or
      // paused on another playlist.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused)
        {
        if (blinkTimer != null)
          {
          blinkTimer.start();
          }
        }

      if (playlist != null && audioService != null)
        {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0)
          {
          if (playlist.isSamePlaylist(audioPlaylist))
            {
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
              {
              adapter.setPlaylist(audioPlaylist);
              }
            }
          }
        else
          {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          }

        if (autoPlayTrack >= 0)
          {
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            {
            Radio264132.this.playTrackAt(autoPlayTrack);
            }
          // Both flags are cleared after one attempt so a later reconnection does not start
          // playback again.
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          }
        else if (autoPlayOnStart)
          {
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            {
            Radio264132.this.playTrackAt(0);
            }
          autoPlayOnStart = false;
          }
        }
      }

    @Override public final void onServiceDisconnected(ComponentName name)
      {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
      }
    };

  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder)
      {
      // Once bound, the cache service is pointed at its data file and asked to load this
      // activity's cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio264132_cache.dat");
      }

    @Override public final void onServiceDisconnected(ComponentName name)
      {
      cacheServiceBound = false;
      cacheListener = null;
      }
    };

  ////////////////////////////////////////////////////////////////////
  // Cacheing code: Look through the playlist, sync with what's cached.
  ////////////////////////////////////////////////////////////////////

  final class CacheSyncTask extends AsyncTask
    {
    /**
     * The activity whose playlist and services are read; it must be set before execute because
     * doInBackground dereferences it.
     */
    Radio264132 activity;

    @Override protected final Object doInBackground(Object[] params)
      {
      // Walks the playlist and reconciles each item's cache record: cached flags are cleared when
      // Wi-Fi caching is unavailable or the file is gone, finished downloads become cached or
      // reset to NONE, queued items are queued again when downloads are allowed, and stale PLAYING
      // or STREAMING states become STOPPED. With the service bound, its current item in this
      // playlist is marked PLAYING, STREAMING or PAUSED. Returns whether anything changed and
      // checks for cancellation between items.
      boolean cacheChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null)
        {
        boolean canCache = NetworkState.isWifi();
        boolean canDownload = NetworkState.isDownloadAllowed();

        if (activity.audioService != null)
          {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Whenever this is not the service's playlist, each use of isCurrentItem is paired with
          // isCurrentPlaylist, so the empty item never selects a track.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          for (int i = 0; i < size && !this.isCancelled(); i++)
            {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
              {
              String filename = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.isAvailable(filename))
                {
                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                if (cacheItem.cached)
                  {
                  if (!canCache || !activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                    activity.audioCacheService.markCached(filename, false);
                    cacheChanged = true;
                    }
                  }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                  if (canCache && activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                    activity.audioCacheService.markCached(filename, true);
                    }
                  else
                    {
                    activity.audioCacheService.setItemStatus(filename,
                      CacheItem.CacheState.NONE);
                    }
                  cacheChanged = true;
                  }

                CacheItem.CacheState status = cacheItem.state;
                if (canDownload && status == CacheItem.CacheState.QUEUED)
                  {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    {
                    activity.audioCacheService.queueDownload(item.uri);
                    }
                  }
                else if ((status == CacheItem.CacheState.PLAYING
                          || status == CacheItem.CacheState.STREAMING)
                         && (!isCurrentPlaylist || !isCurrentItem))
                  {
                  activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                  }
                }

              if (isCurrentPlaylist && isCurrentItem)
                {
                if (activity.audioService.isPlaying())
                  {
                  if (activity.audioService.isStreaming())
                    {
                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                    }
                  else
                    {
                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                    }
                  cacheChanged = true;
                  }
                else if (activity.audioService.isPaused())
                  {
                  activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                  }
                }
              }
            }
          }
        else // No audio service: only check what is cached.
          {
          // Same cached-flag checks as above, without the queue and play-state updates that need
          // the service.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !this.isCancelled(); i++)
            {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
              {
              String filename = item.uri;
              if (activity.audioCacheService.isAvailable(filename))
                {
                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                if (cacheItem.cached)
                  {
                  if (!canCache || !activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                    activity.audioCacheService.markCached(filename, false);
                    cacheChanged = true;
                    }
                  }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                  if (canCache && activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                    activity.audioCacheService.markCached(filename, true);
                    }
                  else
                    {
                    activity.audioCacheService.setItemStatus(filename,
                      CacheItem.CacheState.NONE);
                    }
                  cacheChanged = true;
                  }
                }
              }
            }
          }
        }
      else if (activity.playlist != null)
        {
        AudioCacheService cacheService = activity.audioCacheService;
        }
      return Boolean.valueOf(cacheChanged);
      }

    @Override protected final void onCancelled()
      {
      }

    @Override protected final void onPostExecute(Object result)
      {
      // The list redraws only if the task was not cancelled and reported a change.
      Boolean changed = (Boolean)result;
      if (!this.isCancelled() && changed.booleanValue()
          && activity.recyclerView != null)
        {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          {
          adapter.notifyDataSetChanged();
          }
        }
      }
    }

  private boolean isCachedFileAvailable(String fileName)
    {
    // True only for a non-empty name whose path, as resolved by the cache service, exists on disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
    }

  private void setTrackTitle(String statusText)
    {
    // statusText is recorded even when the title view is missing, so the text still reaches saved
    // state.
    this.statusText = statusText;
    if (trackTitleView == null)
      {
      trackTitleView = (TextView) findViewById(R.id.track_title);
      }
    if (trackTitleView != null)
      {
      trackTitleView.setText(statusText);
      }
    }

  private void setCurrentTimeText(String timeText)
    {
    if (timeCurrentView == null)
      {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
    if (timeCurrentView != null)
      {
      timeCurrentView.setText(timeText);
      }
    }

  private void updatePlaybackUi()
    {
    // Shows service state only while it plays this playlist: the title (only if the title view has
    // not been looked up yet), the position text, a restarted one-second progress poll while
    // playing, and the play/pause visibility.
    if (audioService != null && isPlayingThisPlaylist())
      {
      if (audioService.hasTrack())
        {
        if (trackTitleView == null)
          {
          setTrackTitle(audioService.getNowPlayingText());
          }
        int currentPosition = audioService.getPosition();
        setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null)
          {
          // Removing first keeps repeated calls from stacking several pollers.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      else
        {
        setCurrentTimeText("0:00");
        }
      updatePlayPauseButtons(audioService.isPlaying());
      }
    }

  private void playTrackAt(int index)
    {
    // Selects the index; if the adapter has an item there and the service is bound, the service
    // gets this playlist and a play command for the index. If the connection has meanwhile been
    // lost, the same intent is used to bind again.
    if (playlist != null)
      {
      playlist.setCurrentIndex(index);
      }

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem currentItem = (adapter != null)
      ? adapter.getItem(index) : null;
    if (currentItem != null && audioService != null)
      {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
      startService(startIntent);

      // Cleared so the next updatePlaybackUi fetches the new now-playing text.
      trackTitleView = null;

      if (!serviceBound)
        {
        serviceBinding = true;
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      else
        {
        updatePlaybackUi();
        }
      }
    }

  private String getRingtoneTypeName(int type)
    {
    // Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException, so
    // callers turn request kind 3 into type 4 first.
    String status;
    int message;
    switch (type)
      {
      case 1:
        {
        message = R.string.ringtone;
        break;
        }
      case 2:
        {
        message = R.string.notification_sound;
        break;
        }
      case 4:
        {
        message = R.string.alarm_sound;
        break;
        }
      default:
        {
        throw new IllegalArgumentException("Invalid type: " + type);
        }
      }

    status = getString(message);
    return status;
    }

  private void expandPlaylist()
    {
    // Publishes a playlist built from the usual path, id and mode settings as the manager's
    // current playlist, then asks the manager to expand it from the four resource arrays and save
    // the result. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the
    // refresh animation started here.
    Intent startIntent = new Intent("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio264132_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio264132/radio_playlist_1041433_437239_264132";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio264132_PlaylistManager.setCurrentPlaylist(builder.build());
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio264132_track_files);
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio264132_track_titles);
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio264132_track_descriptions);
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio264132_track_types);
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
      "Radio264132_playlist.json");
    startIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(startIntent);

    showRefreshAnimation();
    }

  private void refreshList()
    {
    // Installs or updates the adapter with the current playlist, scrolls to the saved list
    // position and, once the service is bound, carries out any pending auto-play under the same
    // stopped-or-other-playlist rule as onServiceConnected.
    if (recyclerView == null)
      {
      return;
      }

    if (recyclerView.getAdapter() == null)
      {
      recyclerView.setAdapter(new AudioListAdapter(this, this,
        this, playlist, R.layout.audio_list_row_radio264132));
      }
    else
      {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
        {
        adapter.setPlaylist(this.playlist);
        }
      }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
      {
      // Falls back to the top row when no position has been saved.
      int savedIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        {
        layoutManager.scrollToPosition(savedIndex);
        }
      }

    if (playlist != null && audioService != null)
      {
      if (autoPlayTrack >= 0)
        {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !samePlaylist))
          {
          Radio264132.this.playTrackAt(autoPlayTrack);
          }
        autoPlayTrack = -1;
        }
      else
        {
        if (!autoPlayOnStart)
          {
          return;
          }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !samePlaylist))
          {
          Radio264132.this.playTrackAt(0);
          }
        }
      // Cleared only when the service is bound, so a later connection can still act on a pending
      // auto-play.
      autoPlayOnStart = false;
      }
    }

  private void savePlaylist()
    {
    // The playlist goes to the manager through its static current playlist, set before the SAVE
    // intent, which names only the file.
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.action.SAVE", null, this,
      Radio264132_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
      "Radio264132_playlist.json");
    Radio264132_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }

  private void savePlaybackPosition()
    {
    // Stores the first fully visible row (0 if none) and, with a playlist, its player state and
    // current index in the activity's private preferences; commit writes synchronously.
    if (layoutManager != null)
      {
      int listi = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listi == -1)
        {
        listi = 0;
        }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
        {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
          {
          editor.putInt("listIndex", listi);
          if (playlist != null)
            {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
          editor.commit();
          }
        }
      }
    }

  private SharedPreferences getAudioPreferences()
    {
    // Named preferences file holding the shuffle and repeat modes, kept apart from the
    // per-activity getPreferences file.
    return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

  private Playlist.ShuffleMode getPlaylistMode()
    {
    // The saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
    // SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode constant.
    SharedPreferences prefs = getAudioPreferences();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null)
      {
      if (this.playlist != null)
        {
        return playlist.shuffleMode;
        }
      if (audioService != null)
        {
        return audioService.getShuffleMode();
        }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    return mode;
    }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
    // Applies the mode to both this playlist and the service's playlist, then persists it so
    // getPlaylistMode returns it later; a toast appears only for a non-empty message, so the menu
    // callers pass null.
    if (playlist != null)
      {
      playlist.shuffleMode = mode;
      }
    Playlist servicePlaylist;
    if (audioService != null)
      {
      servicePlaylist = audioService.getPlaylist();
      }
    else
      {
      servicePlaylist = null;
      }
    if (servicePlaylist != null)
      {
      servicePlaylist.shuffleMode = mode;
      }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
        {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
        }
      }
    if (message != null && message.length() > 0)
      {
      showToast(message);
      }
    }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    // Applies the mode through the service's setter and directly to this playlist, persists it
    // under REPEAT_MODE and toasts a non-empty message.
    if (audioService != null)
      {
      audioService.setRepeatMode(mode);
      }
    if (playlist != null)
      {
      playlist.repeatMode = mode;
      }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
        {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
        }
      }
    if (message != null && message.length() > 0)
      {
      showToast(message);
      }
    }

  private void showRefreshAnimation()
    {
    // Expands the refresh item's action view; if the menu has not been built yet,
    // progressWhenReady records the request for onCreateOptionsMenu.
    if (refreshMenuItem != null)
      {
      MenuItemCompat.expandActionView(refreshMenuItem);
      this.progressWhenReady = false;
      }
    else
      {
      this.progressWhenReady = true;
      }
    }

  private void stopRefreshAnimation()
    {
    // Collapses the action view if present and drops any remembered request.
    if (refreshMenuItem != null)
      {
      MenuItemCompat.collapseActionView(refreshMenuItem);
      }
    this.progressWhenReady = false;
    }

  private void applyToolbarColors(int textColor)
    {
    // A text colour of -1 means derive it from the toolbar theme, leaving the field as it is when
    // no theme is set. The accent colour comes from the theme with the text colour as fallback,
    // and the play, pause and stop icons are tinted with SRC_IN while the title and time text are
    // recoloured.
    if (textColor == -1)
      {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
        {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
      }
    else
      {
      this.textColor = textColor;
      }
    this.accentColor = this.textColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
      }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      {
      textView.setTextColor(this.textColor);
      }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      {
      textView.setTextColor(this.textColor);
      }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
      {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
    }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
      DialogInterface.OnCancelListener cancelListener)
    {
    // One listener serves both OK and Cancel, so it has to switch on the button; back presses and
    // outside taps go to cancelListener.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okClickListener)
      .setNegativeButton(android.R.string.cancel, okClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

  private void requestWriteSettingsPermission(int ringtoneType, int resultCode)
    {
    // Stores the pending request and, on OK, opens the system screen for this package's
    // write-settings access; the answer returns to onActivityResult with
    // SETTINGS_PERMISSION_REQUEST_CODE. Cancel, any other button and dismissal clear the request.
    pendingRequestCode = ringtoneType;
    pendingResultCode = resultCode;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
        {
        @Override public void onClick(DialogInterface dialog, int which)
          {
          switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              {
              pendingRequestCode = -1;
              pendingResultCode = -1;
              break;
              }
            case DialogInterface.BUTTON_POSITIVE:
              {
              Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              permissionIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
              startActivityForResult(permissionIntent, SETTINGS_PERMISSION_REQUEST_CODE);
              break;
              }
            default:
              {
              pendingRequestCode = -1;
              pendingResultCode = -1;
              break;
              }
            }
          }
        },
      new DialogInterface.OnCancelListener()
        {
        @Override public void onCancel(DialogInterface dialog)
          {
          pendingRequestCode = -1;
          pendingResultCode = -1;
          }
        });
    }

  private void updatePlayPauseButtons(boolean playing)
    {
    // Exactly one of play and pause is shown: pause while this playlist is playing, play
    // otherwise, even if the service is playing another playlist.
    playing = playing && this.isPlayingThisPlaylist();
    if (playButton == null)
      {
      playButton = (ImageButton) findViewById(R.id.play);
      }

    if (playButton != null)
      {
      int visibility = playing ? View.GONE : View.VISIBLE;
      playButton.setVisibility(visibility);
      }

    if (pauseButton == null)
      {
      pauseButton = (ImageButton) findViewById(R.id.pause);
      }

    if (pauseButton != null)
      {
      int visibility = playing ? View.VISIBLE : View.GONE;
      pauseButton.setVisibility(visibility);
      }
    }

  private void showToast(String toastText)
    {
    // Empty or null text is ignored.
    if (toastText != null && toastText.length() > 0)
      {
      if (toast == null)
        {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
      if (toast != null)
        {
        toast.setText(toastText);
        toast.show();
        }
      }
    }

  private boolean isNewHtml(String url)
    {
    // True for a non-null URL that differs from the last URL whose stream info fetch failed.
    return url != null && !url.equals(lastBadHtml);
    }

  // Makes the playlist the service's playlist, keeping the current track where possible.
  private void syncWithService(Playlist newPlaylist)
    {
    // If the service's playlist does not match the current one and is not the same playlist as the
    // new one, the method returns without touching the service. Otherwise the service's track
    // index carries over, recomputed from its current item by identity and then by URI when the
    // index is missing or points at another item. The new playlist then takes the service's
    // playback state and is handed to the service.
    if (audioService != null && newPlaylist != null)
      {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
        {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object) playlist))
          {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            {
            return;
            }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
              {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                {
                index = newPlaylist.indexOfUri(currentItem.uri);
                }
              }
            else
              {
              index = -1;
              }
            }
          if (newPlaylist.isValidIndex(index))
            {
            newPlaylist.setCurrentIndex(index);
            }
          }
        newPlaylist.playerState = audioService.getState();
        }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
      }
    }

  ////////////////////////////////////////////////////////////////////
  // AudioServiceReceiver intent receiver.
  ////////////////////////////////////////////////////////////////////

  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this playlist.
      boolean ourAction = isPlayingThisPlaylist();
      if (!ourAction)
        {
        return;
        }

      if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
        {
        String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
        intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state)
          {
          // Preparing shows the upcoming title and the pause button, stops the blink and resets
          // the position to 0:00.
          case Preparing:
            {
            if (audioService != null)
              {
              setTrackTitle(audioService.getNowPlayingText());
              }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null)
              {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
              }
            if (progressBar != null)
              {
              progressBar.setProgress(0);
              }

            setCurrentTimeText("0:00");
            break;
            }
          // Stopped resets the position and clears the title unless it already shows the no_track
          // text.
          case Stopped:
            {
            if (progressBar == null)
              {
              progressBar = (SeekBar)findViewById(R.id.seekbar);
              }
            if (progressBar != null)
              {
              progressBar.setProgress(0);
              }

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeCurrentView != null)
              {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
              }

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
              setTrackTitle("");
              }
            break;
            }
          case Playing:
            {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null)
              {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
              }
            break;
            }
          // Paused starts the blink so the frozen time flashes.
          case Paused:
            {
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              {
              blinkTimer.start();
              }
            break;
            }
          }

        // Every state change redraws the list so rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          {
          adapter.notifyDataSetChanged();
          }
        }
      else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
        {
        int seekPosition;
        if (progressBar != null)
          {
          // The seek position drives both the seek bar, when present, and the time text; a missing
          // extra reads as 0.
          seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        else
          {
          seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
      else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        String trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, a real title is blanked unless the title
        // already shows no_track.
        if (trackTitle == null || trackTitle.length() == 0)
          {
          trackTitle = getString(R.string.no_track);
          }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
          trackTitle = "";
          }
        setTrackTitle(trackTitle);
        }
      else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
        {

        }
      else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
        {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
        if (message != null)
          {
          setTrackTitle(message);
          }
        }
      }
    }

  ////////////////////////////////////////////////////////////////////
  // AudioCacheServiceReceiver intent receiver.
  ////////////////////////////////////////////////////////////////////

  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      }
    }

  ////////////////////////////////////////////////////////////////////
  // SetRingtoneReceiver intent receiver.
  ////////////////////////////////////////////////////////////////////

  public class SetRingtoneReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
        }
      }
    }

  ////////////////////////////////////////////////////////////////////
  // PlaylistManagerReceiver intent receiver.
  ////////////////////////////////////////////////////////////////////

  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override public void onReceive(Context context, Intent intent)
      {
      // LOADED and EXPANDED both adopt the manager's current playlist, keep the old repeat mode
      // and the preferred shuffle mode, sync it with the service and refresh the list. LOADED also
      // saves it and may restart the blink; NOT_LOADED falls back to expanding from resources.
      String action = intent.getAction();
      if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        // Decided before the playlist is replaced: the service takes the new playlist only if it
        // had none or held this same one.
        boolean triggerPlayback = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Read from the old playlist before it is overwritten.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // This local hides the field, so the field is written through Radio264132.this below.
        Playlist playlist = Radio264132_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
          {
          Radio264132.this.playlist = playlist;
          // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
          // getPlaylistMode.
          Radio264132.this.playlist.repeatMode = repeatMode;
          Radio264132.this.playlist.shuffleMode = shuffleMode;
          syncWithService(Radio264132.this.playlist);
          refreshList();
          savePlaylist();
          if (triggerPlayback)
            {
            audioService.setPlaylist(Radio264132.this.playlist);
            audioService.playerType = 3;
            }
          updatePlaybackUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            if (blinkTimer != null)
              {
              blinkTimer.start();
              }
            }
          }
        }
      else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        expandPlaylist();
        }
      else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        boolean triggerPlayback = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist expandedPlaylist = Radio264132_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
          {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          if (triggerPlayback)
            {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            }
          }
        stopRefreshAnimation();
        }
      else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        // Nothing to do.
        }
      else if ("com.dalroren.radio.al.alam.Radio264132.PlaylistManager.broadcast.ERROR".equals(action))
        {
        // The status extra names a PlaylistStatus; only an expansion error stops the refresh
        // animation, and load and save errors are left as they are.
        String stateCode = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
        if (stateCode != null)
          {
          PlaylistStatus status = PlaylistStatus.valueOf(stateCode);
          switch (status)
            {
            case ERROR_LOADING:
            case ERROR_SAVING:
              {
              break;
              }
            case ERROR_EXPANDING:
              {
              stopRefreshAnimation();
              break;
              }
            }
          }
        }
      }
    }

  // Fills the track info fields from the item and its stream info.
  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
    // With real stream info, the stream's song title is appended to the item title after a blank
    // line, and the stream section lists online status, current and unique listeners, peak,
    // maximum and bitrate, one per line. For example, title "Station" and song "Tune" give
    // "Station", a blank line, "Tune". Without stream info only the item title is used and the
    // stream section is empty.
    String status;
    // Compares by reference against the shared empty instance.
    if (streamInfo != null && streamInfo != StreamInfo.empty())
      {
      String newline = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0)
        {
        trackInfoTitle = item.title + newline + newline +
            streamInfo.getSongTitle();
        }
      else
        {
        trackInfoTitle = item.title;
        }

      // Any non-zero status counts as online.
      boolean online = streamInfo.status != 0;
      status = getString(online ?
          R.string.metadata_status_online :
            R.string.metadata_status_offline);

      status = status + newline + getString(
        R.string.metadata_current_listeners,
        Integer.valueOf(streamInfo.currentListeners),
        Integer.valueOf(streamInfo.uniqueListeners))
          + newline + getString(
            R.string.metadata_peak_listeners,
              Integer.valueOf(streamInfo.peakListeners))
                + newline + getString(
                  R.string.metadata_max_listeners,
                  Integer.valueOf(streamInfo.maxListeners))
                    + newline + getString(
                      R.string.metadata_bitrate,
                      Integer.valueOf(streamInfo.bitrate));
      }
    else
      {
      trackInfoTitle = item.title;
      status = "";
      }

    trackInfoShoutcast = status;
    // Artist, album and year are always cleared here; the tag-data path fills them in afterwards.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

  // Merges returned metadata with the track info dialog and displays it.
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
    // Clears the fetch state at once, then on the main handler swaps the progress dialog for the
    // filled info dialog with its scroll reset to the top.
    infoTask = null;
    pendingItem = null;
    if (handler != null)
      {
      handler.post(new Runnable()
        {
        @Override public void run()
          {
          removeDialog(DLG_GETTING_INFO);
          fillTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);

          isNewHtml(item.uri);
          }
        });
      }
    }

  /**
   * Obtained in onCreate; onStart and onStop register and unregister the receivers through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Content view of the info dialog, created in onCreateDialog.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, saved in instance state and reapplied after the dialog is
   * prepared.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog sections; an empty or null value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the info dialog should be shown; kept across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Running info fetch; cancelled from the progress dialog and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Item whose info is being fetched; non-null means preparing the progress dialog starts a fetch
   * for it.
   */
  AudioItem pendingItem;
  /**
   * URL of the last stream whose info fetch failed with -1 or -3; isNewHtml skips it.
   */
  volatile String lastBadHtml;
  /**
   * Registered in onStart and set back to null in onStop; null means not registered.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled in onStop when set.
   */
  private CacheSyncTask cacheTask;

}
