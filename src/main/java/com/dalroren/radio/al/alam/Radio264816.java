/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which it controls by starting the service with action intents. The playlist is
 * either built straight from resource arrays or obtained from Radio264816_PlaylistManager, which
 * loads, expands and saves a JSON file and reports back with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and a refreshed list. onStart binds the audio
 * service and registers three local receivers; onStop saves, unbinds, unregisters and drops cached
 * views, so each start is balanced by a stop. The playlist and audioService fields are shared by
 * every handler, and auto-play runs once, from whichever of onServiceConnected or refreshList
 * first sees both. Long-pressing a row offers ringtone setting behind a two-step permission flow,
 * sharing, a track-info dialog and cache downloads.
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

public class Radio264816
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset from it.
   */
  private View trackInfoView;
  /**
   * Set only when the swatch delivers a real primary colour, that is, anything other than -1.
   */
  private int toolbarColor;
  /**
   * Passed to StationNames.getName to build the fallback share text when no track can be
   * described.
   */
  int stationId = -1;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * The refresh item from the inflated menu, or null before onCreateOptionsMenu runs or when the
   * item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu can
   * replay it; it is kept in the saved state across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set whenever
   * the playlist is expandable.
   */
  private boolean needRefreshAction;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * True when the resource arrays describe a playlist that the manager must expand; it gates
   * loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Asks the manager service to load the station's JSON playlist. onCreate passes 0 when track
   * info must be shown again and 86400000 ms (24 h) otherwise; the answer arrives as
   * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.action.LOAD", null, this, Radio264816_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264816_playlist.json");
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Builds an empty playlist with the stored shuffle mode and repeat off, hands it to the manager,
   * then starts the EXPAND action with the four resource array ids and a request to save
   * afterwards. Progress stays visible until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
   * reaches the receiver.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264816_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Radio264816/radio_playlist_1041433_437239_264816";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistModeDefault();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name serves as the playlist id, which is what isSamePlaylist comparisons against
    // the service's playlist rely on.
    expander.id = getClass().getName();
    // Must happen before startService, because the manager works on whatever playlist is current
    // when it handles the intent.
    Radio264816_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264816_track_files);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264816_track_titles);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264816_track_descriptions);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264816_track_types);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264816_playlist.json");
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the progress indicator at once, or defers it until the menu exists.
    showRefreshAction();
  }

  /**
   * Expands the refresh item's action view as a progress indicator. Without a menu item yet, only
   * the flag is set and onCreateOptionsMenu calls this again once the item has been found.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressWhenReady = false;
    }
    else
      this.progressWhenReady = true;
  }

  /**
   * The flag is cleared even without a menu item, so a stale request is not replayed when the menu
   * is created later.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);

    this.progressWhenReady = false;
  }

  /**
   * A primary colour of -1 leaves the control bar's background alone; the secondary colour goes to
   * applyToolbarColors, where -1 again means "use the theme's text colour".
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
  {
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;

      // The control bar may be absent if the stub failed to inflate, hence the null check.
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(secondaryColor);
  }

  /**
   * Set while dialog 2 is on screen and cleared by its OK and cancel handlers; onCreate restores
   * it so the dialog content survives recreation.
   */
  boolean showingTrackInfo;
  /**
   * These track fields back dialog 2; they are filled by showTrackInfo or the track-info listener,
   * and saved and restored with the instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll offset of the info dialog, saved only while the dialog is showing and
   * re-applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched for dialog 3. A non-null value in saved state makes
   * onCreate reload the playlist with a max age of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose stream info came back empty; hasNewBadHtml compares against
   * it so the same stream is not fetched again.
   */
  volatile String lastBadHtml;
  /**
   * The playlist shown in the list; it may be a different instance from the service's, and
   * isSamePlaylist decides whether both describe the same one.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoLoader pendingTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private String statusText;
  /**
   * Both -1 when no request is pending. They hold the context-menu group and list position while a
   * permission dialog or the settings screen is open, and every outcome resets them.
   */
  private int pendingPermRequest = -1;
  private int pendingPermCode = -1;

  /**
   * Guards UI updates and broadcasts so that playback of another activity's playlist in the shared
   * service is not shown here; all three conditions must hold.
   */
  private boolean isPlaybackActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime check for changing system settings, so the permission counts
   * as granted.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Builds the share text for one item, wrapped in the listening_to format. With title "Song",
   * artist "A", no album and year "2001" the inner text is "Song (A, 2001)"; a remote item also
   * gets a space and its uri. Without a title only the uri is used, and a null item gives an empty
   * inner text.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String trackString = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        trackString = title;
        // The parentheses are added only when at least one detail exists, and the first present
        // detail takes no leading comma.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          trackString = trackString + " (";
          if (hasArtist) {
            trackString = trackString + artist;
            if (hasAlbum)
              trackString = trackString + ", " + album;
            if (hasYear)
              trackString = trackString + ", " + year;
          } else if (hasAlbum) {
            trackString = trackString + album;
            if (hasYear)
              trackString = trackString + ", " + year;
          }
          else if (hasYear) {
            trackString = trackString + year;
          }
          trackString = trackString + ")";
        }

        // The separator space is added only when there is text before the uri.
        if (audioItem.isRemote())
          trackString = trackString + (trackString.length() > 0 ? " " : "") + audioItem.uri;
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackString = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { trackString });
  }

  /**
   * A single Toast is reused so a new message replaces the one still on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Registered in onStart and unregistered and nulled in onStop.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Overwritten by applyToolbarColors from the theme or the swatch.
   */
  private int controlColor = -536870913;
  private int controlColorAlt = -536870913;
  /**
   * serviceBinding stops a second bindService while a connection is still pending; onStop clears
   * both after unbinding.
   */
  private boolean serviceBound = false; private boolean serviceBinding = false;
  /**
   * Set and cleared by cacheConnection; the cache handlers fall back to starting AudioCacheService
   * with intents when no bound instance is available.
   */
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only for a fresh start that did not come from the playback notification; it is consumed
   * by the first auto-play check that finds both a playlist and the service.
   */
  private boolean autoPlayOnStart;
  /**
   * Feature switches: they decide which context-menu entries appear and whether their handlers
   * act; with these initial values only sharing is on.
   */
  private boolean ringtoneEnabled = false; private boolean notificationEnabled = false; private boolean alarmEnabled = false; private boolean shareEnabled = true; private boolean shareMenuVisible = true;

  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE returns false. This hides
   * and refuses the ringtone type.
   */
  private boolean isTelephonyAvailable() {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Registered in onStart and unregistered in onStop, like the other two receivers.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean retainingInstance;
  /**
   * Rotation read from the default display in onCreate; -1 when no display was available.
   */
  private int displayRotationValue = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
   * means none, and it is reset to -1 once used.
   */
  private int autoPlayIndex = -1;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Called once the audio service is bound. It stores the service, refreshes the controls,
   * restarts blinking if our playlist is paused, reconciles the two playlists and then runs the
   * one-time auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands over the service through serviceReference; the stored field is what every
      // other handler uses.
      ServiceBinder binder = (ServiceBinder)service;
      Radio264816.this.audioService = ((AudioService)binder.serviceReference.get());
      Radio264816.this.serviceBound = true;

      Radio264816.this.updatePlaybackUi();

      // The paused state has no broadcast to replay after rebinding, so blinking is restarted
      // here.
      if ((Radio264816.this.audioService != null) && (Radio264816.this.isPlaybackActive()) && (Radio264816.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (Radio264816.this.blinkTimer != null) {
          Radio264816.this.blinkTimer.start();
        }
      }
      if ((Radio264816.this.playlist != null) && (Radio264816.this.audioService != null)) {
        Playlist servicePlaylist = Radio264816.this.audioService.getPlaylist();
        // An empty service just receives our playlist, with auto-play off so that loading it
        // starts nothing by itself.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Radio264816.this.audioService.setPlaylist(Radio264816.this.playlist);
          Radio264816.this.audioService.playerType = 3;
          Radio264816.this.audioService.setAutoPlay(false);
        } else if (Radio264816.this.playlist.isSamePlaylist(servicePlaylist)) {
          Radio264816.this.playlist = servicePlaylist;
          Radio264816.this.audioService.playerType = 3;
          Radio264816.this.audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter)Radio264816.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play waits until both a playlist and the service exist. An explicit index wins over
        // autoPlayOnStart, and both are cleared so playback starts only once. As in refreshList,
        // playback starts only if the service is stopped, or paused on a different playlist.
        boolean samePlaylist = Radio264816.this.playlist.isSamePlaylist(Radio264816.this.audioService.getPlaylist());
        boolean mayAutoPlay = (Radio264816.this.audioService.isStopped()) || ((Radio264816.this.audioService.isPaused()) && (!samePlaylist));
        if (Radio264816.this.autoPlayIndex >= 0) {
          if (mayAutoPlay) {
            Radio264816.this.playTrack(Radio264816.this.autoPlayIndex);
          }
          Radio264816.this.autoPlayIndex = -1;
          Radio264816.this.autoPlayOnStart = false;
          return;
        }

        if (Radio264816.this.autoPlayOnStart) {
          if (mayAutoPlay) {
            Radio264816.this.playTrack(0);
          }
          Radio264816.this.autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      Radio264816.this.serviceBound = false;
    }
  };

  /**
   * On connect it selects the shared cache file and asks for this station's cache data to be
   * loaded; on disconnect the pending task is forgotten.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      Radio264816.this.audioCacheService = ((AudioCacheService)binder.serviceReference.get());
      Radio264816.this.cacheBound = true;
      Radio264816.this.audioCacheService.selectFile("audio_cache.dat");
      Radio264816.this.audioCacheService.requestLoad("Radio264816_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio264816.this.cacheBound = false;
      Radio264816.this.pendingTask = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    // Starts as false, so the first tick hides the time. Invisible rather than gone keeps the
    // space, so the controls don't shift while blinking.
    private boolean textBlinkVisible = false;

    @Override
    public final void run() {
      if (Radio264816.this.currentTimeView != null) {
        Radio264816.this.currentTimeView.setVisibility(this.textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        this.textBlinkVisible = (!this.textBlinkVisible);
      }
    }
  });
  /**
   * Created with the activity on the main thread, so results of the info tasks are posted through
   * it to update dialogs on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Updates the elapsed time once a second. It re-posts itself only while the service reports
   * playing, so pausing or stopping ends the loop on its own; a position of -1 shows "0:00". The
   * seek bar is the preferred host view, otherwise the time view is used.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run() {
      if (Radio264816.this.audioService == null) {
        return;
      }

      // Without a seek bar only the time text is updated, and the loop is hosted on the time view
      // instead.
      if (Radio264816.this.seekBar != null)
      {
        int offset = Radio264816.this.audioService.getPosition();
        if (offset != -1) {
          Radio264816.this.seekBar.setProgress(offset);
          Radio264816.this.setTimeText(TimeFormatter.format(offset));
        } else {
          Radio264816.this.seekBar.setProgress(offset);
          Radio264816.this.setTimeText("0:00");
        }

        // A 1000 ms delay gives one update per second.
        if (Radio264816.this.audioService.isPlaying())
          Radio264816.this.seekBar.postDelayed(Radio264816.this.progressRunnable, 1000L);
      }
      else
      {
        int offset = Radio264816.this.audioService.getPosition();
        if (offset != -1) {
          Radio264816.this.setTimeText(TimeFormatter.format(offset));
        } else {
          Radio264816.this.setTimeText("0:00");
        }
        if (Radio264816.this.audioService.isPlaying())
          Radio264816.this.currentTimeView.postDelayed(Radio264816.this.progressRunnable, 1000L);
      }
    }
  };

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Wires up the controls and list, restores the dialog and menu state, picks up auto-play
   * requests from the launching intent and starts obtaining the playlist, either from the manager
   * or straight from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean showTrackInfo = false;
    boolean intentHandled = false;

    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio264816_activity_title);

    // The controls are inflated into a stub; if inflating gives nothing the stub is hidden so it
    // takes no space.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID lets the inflated layout keep the ids from radio_controls.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up only if not already known; each may be absent from the layout, so
    // a listener is set only when it exists.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // The list must exist in the layout; later code uses recyclerView without checking it for
    // null.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Restores the info dialog, status text and menu flags from before recreation.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = this.showingTrackInfo;
      // Restored under the same key that onSaveInstanceState writes.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means a fetch was cut short; it counts like a visible dialog, so the
      // playlist is reloaded with a max age of 0.
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        showTrackInfo = true;
      }
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Puts the last status text back into the title view right away.
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh create reads the auto-play index, so recreation after rotation does not start
      // the track again.
      this.autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      // A launch from the notification counts as handled and suppresses auto-play at start.
      intentHandled = intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayOnStart = ((savedInstanceState == null) && (!intentHandled));

    // When the manager is not already busy, an expandable playlist is loaded from its JSON file,
    // while a fixed one is built from the resource arrays at once. When the manager is busy, its
    // broadcast will deliver the playlist later.
    if (!Radio264816_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264816_track_types, R.array.Radio264816_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // 0 forces a fresh load when the info dialog has to be rebuilt; otherwise a file up to one
        // day old is accepted.
        loadPlaylist(showTrackInfo ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264816/radio_playlist_1041433_437239_264816";

        // Builds the items straight from the four resource arrays, without the manager.
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio264816_track_files, R.array.Radio264816_track_titles, R.array.Radio264816_track_descriptions, R.array.Radio264816_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistModeDefault();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        this.playlist = loaded.build();

        // Shows the list and may auto-play if the service is already bound.
        refreshList();
      }
    } else {
      // After recreation the flags were restored from the bundle; they are recomputed only on a
      // fresh create.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264816_track_types, R.array.Radio264816_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // Progress shows again if an expansion is still running.
      if (Radio264816_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The hardware volume keys set playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the current display rotation.
    WindowManager manager = (WindowManager)getSystemService("window");
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      this.displayRotationValue = display.getRotation();
    }

    // -1 means: take the control colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * True when html is non-null and differs from the last uri that gave empty stream info; null
   * gives false. onPrepareDialog uses this to skip fetching a stream that just failed.
   */
  private boolean hasNewBadHtml(String html)
  {
    if (html != null) {
      return !html.equals(this.lastBadHtml);
    }
    return false;
  }

  /**
   * Clears the task fields at once, then on the main thread closes the progress dialog, fills the
   * info fields and opens dialog 2. Artist, album and year are blanked so their rows are hidden
   * for a stream.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo parsedData)
  {
    this.infoTask = null;
    this.pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio264816.this.removeDialog(3);
          String lineSeparator = System.getProperty("line.separator");
          // Both null and the shared empty instance mean no stream info: only the item title is
          // shown and the stream section is left empty.
          if ((parsedData == null) || (parsedData == StreamInfo.empty())) {
            Radio264816.this.trackTitle = item.title;
            Radio264816.this.trackShoutcast = "";
          } else {
            // With item title "Station" and song title "Tune", the title becomes "Station", two
            // line separators, then "Tune".
            Radio264816.this.trackTitle = ((parsedData.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + parsedData.getSongTitle() : item.title);
            // A non-zero status shows online; the other lines list current and unique listeners,
            // the peak, the maximum and the bitrate.
            Radio264816.this.trackShoutcast = (Radio264816.this.getString(parsedData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio264816.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(parsedData.currentListeners), Integer.valueOf(parsedData.uniqueListeners) }) + lineSeparator + Radio264816.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(parsedData.peakListeners) }) + lineSeparator + Radio264816.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(parsedData.maxListeners) }) + lineSeparator + Radio264816.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(parsedData.bitrate) }));
          }
          Radio264816.this.trackArtist = "";
          Radio264816.this.trackAlbum = "";
          Radio264816.this.trackYear = "";
          Radio264816.this.trackDescription = item.description;
          Radio264816.this.trackInfoScrollY = 0;
          Radio264816.this.showingTrackInfo = true;
          Radio264816.this.showDialog(2);
          Radio264816.this.hasNewBadHtml(item.uri);
        }
      });
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items this class does not handle, or cannot act on because there is no playlist, are passed on
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      // Always answers with the "no current track" toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.share:
      // The share text comes from the service's now-playing text plus a remote item's uri, else
      // from the playlist's current item, else from the station name.
      String trackString = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        // The placeholder no_track text is not shared.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          trackString = getString(R.string.listening_to, new Object[] { nowPlaying });
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          trackString = trackString + (trackString.length() > 0 ? " " : "") + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        trackString = describeTrack(this.playlist.getCurrentItem());
      }

      if (trackString.length() == 0) {
        trackString = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", trackString);
      startActivity(shareIntent);
      handled = true;
      break;
    // The repeat cases count as handled only when a playlist exists.
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    // The shuffle cases leave handled false, so the superclass also receives these items.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Stopping goes through an intent to the service's stop action.
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    // Saves the list position before expanding again, so refreshList can scroll back to it.
    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio264816");

      handled = true;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Handles the control bar and the shuffle and repeat indicators; play, pause and stop do nothing
   * until the service is bound.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
    case R.id.play:
      if (this.audioService == null) {
        return;
      }

      // The service gets our playlist before the play intent, so the index below refers to this
      // playlist.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;

      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      // Falls back to index 0 when no playlist exists.
      int currentTrackIndex;
      if (this.playlist != null) {
        currentTrackIndex = this.playlist.getCurrentIndex();
      } else {
        currentTrackIndex = 0;
      }
      playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentTrackIndex);
      playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
      startService(playIntent);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264816");

      break;
    case R.id.pause:
      if (this.audioService == null) {
        return;
      }
      startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      break;
    case R.id.stop:
      if (this.audioService == null) {
        return;
      }
      startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      break;
    case R.id.prev:
      // When the service plays our playlist it moves to the previous track itself; otherwise only
      // the playlist cursor moves and the list is redrawn.
      if (isPlaybackActive()) {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }break;
    case R.id.next:
      // Works like prev: the service advances when it plays our playlist, otherwise the playlist
      // cursor advances with a MANUAL reason.
      if (isPlaybackActive()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }break;
    case R.id.indicator_shuffle:
      // The toggle is based on the stored mode as returned by getPlaylistModeDefault, not on the
      // playlist's own field.
      if (getPlaylistModeDefault() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
      // counts as OFF.
      switch ((this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }

      break;
    }
  }

  /**
   * The stored PLAYLIST_MODE preference wins; otherwise the mode comes from the playlist, then the
   * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches
   * no constant.
   */
  private Playlist.ShuffleMode getPlaylistModeDefault()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when none is), and with a playlist also its player state
   * and current index, in this activity's own preferences. refreshList scrolls back to listIndex.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager == null) {
      return;
    }

    int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the position is stored before the activity goes on.
        editor.commit();
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio264816_activity_title);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Uses the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets the playlist index first so the list marks the row even without a service. Only when the
   * adapter has an item at that index and the service is bound does it hand over the playlist and
   * start the play intent, then either bind or refresh the controls.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    // The track is read through the adapter, so an index beyond its items gives no playback.
    AudioItem track = adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null;
    if ((track != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Cleared so that updatePlaybackUi, which sets the title only when this field is null, takes
      // the title from the service again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // The play intent doubles as the binding intent when no connection exists yet.
        bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Applies the mode to our playlist and to the service's playlist, which may be a different
   * instance, then stores it under PLAYLIST_MODE, the key getPlaylistModeDefault reads first. mode
   * must not be null, since its name is stored.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist depl = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (depl != null) {
      depl.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // A null or empty message shows no toast, which is how the menu handlers call it.
    if ((toastMsg != null) && (toastMsg.length() > 0))
      showToast(toastMsg);
  }

  /**
   * Applies the mode to the service and to our playlist, then stores it under REPEAT_MODE; the
   * message is toasted only when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0))
      showToast(toastMsg);
  }

  /**
   * Remembers the text in statusText, which is saved and restored and is compared with no_track by
   * the receiver, then shows it if the title view exists.
   */
  private void setTrackTitle(String trackTitle)
  {
    this.statusText = trackTitle;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(trackTitle);
  }

  /**
   * A named file, separate from getPreferences(MODE_PRIVATE), which holds only this activity's list
   * position.
   */
  private SharedPreferences getPrefs()
  {
    // Fixed name in private mode, shared by whatever code opens the same name.
    return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and
   * every other value throw IllegalArgumentException, so context-menu group 3 has to be turned
   * into type 4 before it reaches this method.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType) {
    case 1:
      resId = R.string.ringtone; break;
    case 2:
      resId = R.string.notification_sound; break;
    case 4:
      resId = R.string.alarm_sound; break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }return getString(resId);
  }

  private static String getEventName()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Binding with BIND_AUTO_CREATE creates the service if needed. Each receiver is registered only
   * while its field is null, and onStop unregisters and nulls it, so registrations stay balanced.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again at each start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Binds only if neither bound nor already binding; the connection callback sets serviceBound.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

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

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }

    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }

    }

    // Syncs the controls at once in case the service is still bound from before.
    updatePlaybackUi();
  }

  /**
   * Acts only while the service plays our playlist: it sets the title if the title view is not yet
   * known, shows the position, restarts the once-a-second loop while playing and chooses between
   * the play and pause buttons.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null) {
      if (isPlaybackActive()) {
        int offset;
        if (this.audioService.hasTrack()) {
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          offset = this.audioService.getPosition();
          setTimeText(offset != -1 ? TimeFormatter.format(offset) : "0:00");
          if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
            // Removing pending callbacks first keeps a single progress loop instead of stacking
            // one per call.
            this.currentTimeView.removeCallbacks(this.progressRunnable);
            this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
          }
        }
        else
        {
          // With no track loaded the time shows "0:00".
          setTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Reverses onStart: it saves an expandable playlist, cancels the cache task, unbinds,
   * unregisters the receivers, stops blinking and the progress loop, and forgets cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipped while the manager is still saving, so the save is not started twice.
    if ((this.playlistExpandable) && (!Radio264816_PlaylistManager.isSaving(this)))
    {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Only a completed binding is undone; both flags are cleared so the next onStart binds again.
    if (this.serviceBound) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Blinking resumes from onServiceConnected when the service is bound again while paused.
    this.blinkTimer.stop();
    if (this.seekBar != null) {
      this.seekBar.removeCallbacks(this.progressRunnable);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressRunnable);
    }

    // Forgetting the views makes the next updatePlaybackUi and the Stopped broadcast look them up
    // again.
    this.trackTitleView = null;
    this.seekBar = null;

    // Clears any deferred progress request as well.
    hideRefreshAction();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Makes our playlist the manager's current one before starting SAVE, because the manager writes
   * whatever is current; the receiver ignores the PLAYLIST_SAVED reply.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.action.SAVE", null, this, Radio264816_PlaylistManager.class);
    intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264816_playlist.json");
    Radio264816_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      // If the service holds no playlist, the new one is handed over without an index change.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Both callers have already stored newPlaylist in this.playlist. The index is adjusted
        // only when servicePlaylist.matches(this.playlist) is false, and a service playlist that
        // is not the same playlist as the new one makes the method return without handing anything
        // over.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it points at the item the service is playing;
          // otherwise that item is looked up in the new list, first by item, then by uri.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                // Example: the service plays uri U at its index 5, and U sits at index 3 in the
                // reloaded list, so 3 is selected.
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the list shows the service's state on the new playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored, so a row that is no longer in the adapter does not play.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio264816");
  }

  /**
   * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and is also used as the
   * permission request code, so onRequestPermissionsResult can map the answer back; position waits
   * in pendingPermCode. Group 3 becomes ringtone type 4.
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    this.pendingPermRequest = requestCode;
    this.pendingPermCode = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // Only the positive button goes on to ask for the permission; the negative button, any
            // other button and cancelling all drop the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio264816.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio264816.this.pendingPermRequest);
              break;
            default:
              Radio264816.this.pendingPermRequest = -1;
              Radio264816.this.pendingPermCode = -1; break;
            case DialogInterface.BUTTON_NEGATIVE:
              Radio264816.this.pendingPermRequest = -1;
              Radio264816.this.pendingPermCode = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio264816.this.pendingPermRequest = -1;
            Radio264816.this.pendingPermCode = -1;
          }
        });
        return;
      }
      // When no rationale is needed the system prompt is shown at once, with requestCode again as the
      // request code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
    } else {
      // With storage permission already granted, the group is mapped straight to a ringtone type
      // and the pending request is cleared.
      switch (requestCode) {
      case 1:
        setAsRingtone(position, 1);
        break;
      case 2:
        setAsRingtone(position, 2);
        break;
      case 3:
        // The alarm group 3 becomes ringtone type 4.
        setAsRingtone(position, 4); break;
      }

      this.pendingPermRequest = -1;
      this.pendingPermCode = -1;
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which value; cancelling goes
   * to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The menu item id carries the list position, as added by onCreateItemContextMenu, and the group
   * id picks the action; items without a position, and unknown groups, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    // Set when playback was started, so that the play event gets logged.
    boolean playStarted = false;

    // Groups 14 and 15 play the row.
    switch (item.getGroupId()) {
    case 14:
    case 15:
      playTrack(position);
      playStarted = true;
      break;
    // Ringtone groups 1 to 3 act only when enabled; they first need permission to change system
    // settings, then storage permission.
    case 1:
      if (this.ringtoneEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (this.notificationEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (this.alarmEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4:
      // Share builds a plain-text SEND intent from describeTrack, with the station name as
      // fallback, and toasts when there is no playlist or item.
      if (this.shareEnabled) {
        Intent intent = null;
        if (this.playlist != null) {
          AudioItem pli = this.playlist.getItem(position);
          if (pli != null) {
            String trackString = describeTrack(pli);
            if (trackString.length() == 0) {
              trackString = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", trackString);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // Group 6 stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
    // starts the actual fetch.
    case 6:
      if (this.playlist != null) {
        AudioItem track = this.playlist.getItem(position);
        if (track != null) {
          track.type.isLiveStream();
          this.pendingTrackItem = track;
          showDialog(3);
        }
      }
      break;
    // Group 11 downloads a non-live, downloadable track and plays it afterwards. The play intent
    // carries the index, playlist id, manager prefix, optional title and a PendingIntent that
    // reloads the JSON playlist, and it is itself wrapped in a PendingIntent for the cache service
    // to fire.
    case 11:
      if (this.playlist != null) {
        AudioItem track = this.playlist.getItem(position);
        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from RequestCodes.next, so a later
          // download does not replace an earlier one.
          int requestCode = RequestCodes.next();
          PendingIntent pendingIntent = null;

          Playlist currentPlaylist = this.playlist;
          String title = track.title;
          Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
          startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
          startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264816_PlaylistManager.getActionPrefix());

          if ((title != null) && (!title.isEmpty())) {
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
          }
          Intent loadIntent = Radio264816_PlaylistManager.createLoadIntent(this, "Radio264816_playlist.json");
          PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
          startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
          pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
          // Without a PendingIntent nothing is downloaded; the toast reports it and the item
          // counts as handled.
          if (pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // A bound cache service is called directly; otherwise the same request goes out as a
          // DOWNLOAD intent with auto-play on.
          if (this.audioCacheService != null) {
            this.audioCacheService.download(track.uri, false, true, pendingIntent);
          }
          else {
            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent);
          }
          // Counts as a play for the analytics event below.
          playStarted = true;
        }
      }
      break;
    // Group 12 queues a download without auto-play, through the bound service or an intent.
    case 12:
      if (this.playlist != null) {
        AudioItem track = this.playlist.getItem(position);
        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
        {
          if (this.audioCacheService != null) {
            this.audioCacheService.queueDownload(track.uri);
          }
          else {
            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    // Group 13 cancels a download, but only through a bound cache service.
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null)) {
        AudioItem track = this.playlist.getItem(position);
        if (track != null) {
          this.audioCacheService.cancelDownload(track.uri);
        }
      }
      break;
    // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
    case 19:
      if (this.playlist != null) {
        AudioItem track = this.playlist.getItem(position);
        if (track != null) {
          if (this.audioCacheService != null) {
            this.audioCacheService.deleteItem(track.uri);
          } else {
            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
            startService(intent);
          }
        }
      }
      break;
    // Groups 16 (pause) and 17 (stop) act only on the row that is the current track of our
    // playlist in the service.
    case 16:
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);

        Context context = this;

        Intent intent = new Intent(item.getGroupId() == 16 ? this.audioService.getPauseAction() : this.audioService.getStopAction(), null, context, this.audioService.getClass());
        startService(intent);
      }
      break;
    // Group 18 resets the stored progress to 0. For the row that is playing, playback is stopped
    // first; other rows are reset only through a bound cache service. The list is redrawn only if
    // something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean changed = false;
        boolean jumpTo = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
        if (jumpTo) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
          }
          changed = true;
        } else if (this.audioCacheService != null) {
          this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
          changed = true;
        }

        if (changed) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    if (playStarted) {
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio264816");
    }

    return true;
  }

  /**
   * Stores the pending request, then on the positive button opens the system screen for changing
   * settings for this package with request code 50; onActivityResult picks it up from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    this.pendingPermRequest = requestCode;
    this.pendingPermCode = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
          Radio264816.this.startActivityForResult(intent, 50);
          break;
        default:
          Radio264816.this.pendingPermRequest = -1;
          Radio264816.this.pendingPermCode = -1; break;
        case DialogInterface.BUTTON_NEGATIVE:
          Radio264816.this.pendingPermRequest = -1;
          Radio264816.this.pendingPermCode = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio264816.this.pendingPermRequest = -1;
        Radio264816.this.pendingPermCode = -1;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Coming back from the settings screen, the storage step follows only if the permission was
    // granted and a request is still pending; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingPermRequest != -1) && (this.pendingPermCode != -1))
          setRingtoneWithPermission(this.pendingPermRequest, this.pendingPermCode);
      }
      else
      {
        this.pendingPermRequest = -1;
        this.pendingPermCode = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the context-menu groups and map to ringtone types 1, 2 and 4; a
    // grant is only acted on when the result array is non-empty.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPermCode, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPermCode, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPermCode, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared after every result, granted or not, and after codes passed to
    // the superclass.
    this.pendingPermRequest = -1;
    this.pendingPermCode = -1;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's playlist with the current playlist's repeat mode (off
   * without one) and the default shuffle; only LOADED saves it again. NOT_LOADED starts an
   * expansion, SAVED is ignored, and ERROR hides progress only for an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Receives the five manager broadcasts registered in onStart.
      String action = intent.getAction();

      if (!"com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          // Nothing could be loaded, so the playlist is built by expanding.
          Radio264816.this.expandPlaylist();
        } else if ("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          // Computed before the playlist is replaced, so the service is compared with the old
          // playlist: it should take the new one when it has none or holds the same one.
          boolean shouldPlay = (Radio264816.this.audioService != null) && ((Radio264816.this.audioService.getPlaylist() == null) || (Radio264816.this.audioService.getPlaylist().isSamePlaylist(Radio264816.this.playlist)));
          // The repeat mode carries over from the old playlist, while shuffle comes from the
          // stored preference.
          Playlist.RepeatMode repeatMode = (Radio264816.this.playlist != null) && (Radio264816.this.playlist.repeatMode != null) ? Radio264816.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = Radio264816.this.getPlaylistModeDefault();

          Playlist loadedPlaylist = Radio264816_PlaylistManager.getCurrentPlaylist();
          // Without a playlist from the manager the old one stays, but progress is still hidden.
          if (loadedPlaylist != null) {
            Radio264816.this.playlist = loadedPlaylist;
            Radio264816.this.playlist.repeatMode = repeatMode;
            Radio264816.this.playlist.shuffleMode = shuffleMode;
            Radio264816.this.syncServicePlaylist(Radio264816.this.playlist);

            Radio264816.this.refreshList();
            if (shouldPlay) {
              Radio264816.this.audioService.setPlaylist(Radio264816.this.playlist);
              Radio264816.this.audioService.playerType = 3;
            }
          }

          Radio264816.this.hideRefreshAction();
        }
        else if (!"com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
          if ("com.dalroren.radio.al.alam.Radio264816.PlaylistManager.broadcast.ERROR".equals(action)) {
            // An error without a status is ignored.
            String plStat = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
            if (plStat == null)
              return;
            // valueOf throws IllegalArgumentException for a status name with no matching constant.
            PlaylistStatus status = PlaylistStatus.valueOf(plStat);

            switch (status)
            {
            // Only a failed expansion hides the progress indicator; loading and saving errors
            // change nothing.
            case ERROR_EXPANDING:
              Radio264816.this.hideRefreshAction();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
            }
          }
        }
      }
      else {
        boolean shouldPlay = (Radio264816.this.audioService != null) && ((Radio264816.this.audioService.getPlaylist() == null) || (Radio264816.this.audioService.getPlaylist().isSamePlaylist(Radio264816.this.playlist)));
        Playlist.RepeatMode repeatMode = (Radio264816.this.playlist != null) && (Radio264816.this.playlist.repeatMode != null) ? Radio264816.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio264816.this.getPlaylistModeDefault();

        Playlist loadedPlaylist = Radio264816_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio264816.this.playlist = loadedPlaylist;
          Radio264816.this.playlist.repeatMode = repeatMode;
          Radio264816.this.playlist.shuffleMode = shuffleMode;
          Radio264816.this.syncServicePlaylist(Radio264816.this.playlist);
          Radio264816.this.refreshList();
          // Written back through the manager with the adopted modes.
          Radio264816.this.savePlaylist();
          if (shouldPlay) {
            Radio264816.this.audioService.setPlaylist(Radio264816.this.playlist);
            Radio264816.this.audioService.playerType = 3;
          }
          // Refreshes the controls for the new playlist, and restarts blinking if it is paused.
          Radio264816.this.updatePlaybackUi();

          if ((Radio264816.this.audioService != null) && (Radio264816.this.isPlaybackActive()) && (Radio264816.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Radio264816.this.blinkTimer != null)
              Radio264816.this.blinkTimer.start();
          }
        }
      }
    }
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to the
   * stored list position. With both playlist and service present it runs the one-time auto-play,
   * with the same rules as onServiceConnected.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      // The activity serves as the click listener and the context-menu listener.
      AudioListAdapter audioAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264816);
      this.recyclerView.setAdapter(audioAdapter);
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // The position saved by savePlaylistState; 0 when nothing was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayIndex >= 0) {
        // newInstance is true when the service already holds this same playlist. Playback starts
        // if the service is stopped, or paused on a different playlist, so a paused session of
        // this list is not restarted.
        boolean newInstance = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!newInstance)))
        {
          playTrack(this.autoPlayIndex);
        }
        this.autoPlayIndex = -1;
      }
      else {
        // Without a request there is nothing to clear, so the method returns.
        if (!this.autoPlayOnStart) {
          return;
        }

        boolean newInstance = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!newInstance)))
        {
          playTrack(0);
        }
      }

      // Cleared once both parts exist, whether or not playback started.
      this.autoPlayOnStart = false;
    }
  }

  /**
   * Looks up the time view lazily; onStop does not clear it, so it is reused across starts.
   */
  private void setTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and for the ringtone type that telephony is available. Only then does
   * SetRingtoneService get the item, the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    // Only the "mounted" state counts; read-only or removed storage reports that nothing can be
    // set.
    boolean haveExternalStorage = "mounted".equals(Environment.getExternalStorageState());
    if (haveExternalStorage) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
          }
          else if ((!isTelephonyAvailable()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
  }

  /**
   * Shows exactly one of the two buttons: pause only while playing our playlist, play in every
   * other case, including playback of another playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlaybackActive());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * Empty text is ignored; otherwise the shared toast gets the new text and is shown again.
   */
  private void showToast(String text)
  {
    if ((text == null) || (text.length() == 0)) {
      return;
    }
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null) {
      this.toast.setText(text);
      this.toast.show();
    }
  }

  /**
   * With -1, the control colour comes from the toolbar theme's text colour when the theme
   * attribute resolves, and otherwise the current colour is kept; any other value is used as is.
   * It tints the play, pause and stop icons and colours the title and time text.
   */
  private void applyToolbarColors(int controlColor) {
    if (controlColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.controlColor = controlColor;
    }
    this.controlColorAlt = this.controlColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // The alternate colour is the theme's accent, falling back to the control colour.
      this.controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
    }

    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView)findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(this.controlColor);
    }
    label = (TextView)findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(this.controlColor);
    }
    icon = (ImageView)findViewById(R.id.stop);
    if (icon != null)
      icon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the content ad again once the delayed load is signalled.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Share always shows in the toolbar. The refresh item is kept only when needed, and a deferred
   * progress request is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.shareMenuVisible) {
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
    // The refresh item is remembered only while a refresh action is needed, and a deferred
    // progress request is applied now that it exists; otherwise it is removed and forgotten.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        showRefreshAction();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Each entry uses the row position as its item id and a group id that onContextItemSelected maps
   * back to an action. Nothing is added for an invalid position.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone also needs telephony, matching the check in setAsRingtone.
      if ((this.ringtoneEnabled) && (isTelephonyAvailable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * For an expandable playlist, a restart follows the manager's last status: EXPANDED triggers a
   * new expansion and SAVED a load accepting a file up to one day old; any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (!this.playlistExpandable) {
      return;
    }

    AdManager.refresh();

    PlaylistStatus status = Radio264816_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED)
      expandPlaylist();
    else if (status == PlaylistStatus.SAVED)
      loadPlaylist(86400000L);
  }

  @Override
  protected void onDestroy()
  {
    // A running info fetch is cancelled so its result is not delivered to a destroyed activity.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Stores the dialog, info, menu and status fields that onCreate reads back. The scroll offset is
   * stored only while dialog 2 is showing and its view exists, so otherwise onCreate falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the instance is kept over a configuration change; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position is saved on every pause.
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 shows track info; its OK button and cancelling both clear showingTrackInfo so it is
   * not restored. Dialog 3 is the indeterminate progress shown while fetching, and cancelling it
   * cancels the task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Radio264816.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Radio264816.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Only acts while a task is running; the dialog is removed rather than dismissed so it
          // is rebuilt next time.
          if (Radio264816.this.infoTask != null) {
            Radio264816.this.infoTask.cancel(true);
            Radio264816.this.infoTask = null;
            Radio264816.this.pendingTrackItem = null;
            Radio264816.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      return super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For dialog 2 it fills the sections, hiding the heading, divider and text of each empty field.
   * For dialog 3 it starts the fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }

      TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        // An empty title shows the "no title" string.
        titleView.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
      }

      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(this.trackArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(this.trackAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(this.trackYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(this.trackShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
        if (heading != null)
          heading.setVisibility(View.VISIBLE);
        if (line != null)
          line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(this.trackDescription);
          text.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after layout, when the content height is known; the
          // restore happens only when a description is shown.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Radio264816.this.trackInfoScrollY);
              }
            });
        }
      }
      else {
        if (heading != null)
          heading.setVisibility(View.GONE);
        if (line != null)
          line.setVisibility(View.GONE);
        if (text != null)
          text.setVisibility(View.GONE);
      }
    }
    else
    {
      if (id != 3)
        return;
      // Read into a final local so the listeners keep the item even after the field is cleared.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams fetch stream status with StreamInfoTask, unless the uri just gave empty
        // info, in which case empty info is shown at once.
        if (item.type.isLiveStream()) {
          if (hasNewBadHtml(item.uri)) {
            this.pendingTrackItem = item;
            StreamInfoTask.TrackListener infolistener = new StreamInfoTask.TrackListener()
            {
              public final void onStreamInfo(StreamInfo streamInfo) {
                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                  // An empty result records the uri so the next request for it skips the network.
                  Radio264816.this.lastBadHtml = item.uri;
                }
                Radio264816.this.showTrackInfo(item, streamInfo);
              }

              public final void onError(String url, int code) {
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(infolistener);
            this.infoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          else {
            showTrackInfo(item, StreamInfo.empty());
          }
          return;
        }
        this.pendingTrackItem = item;
        // Clears the task fields, then on the main thread closes the progress dialog and shows the
        // tags, falling back to the item's title and using empty strings for missing tags. Null
        // data only shows an error toast.
        TrackInfoListener listener = new TrackInfoListener()
        {
          public final void onTrackInfo(final TrackInfo data) {
            Radio264816.this.pendingTrackItem = null;
            Radio264816.this.infoTask = null;
            if (Radio264816.this.handler != null)
              Radio264816.this.handler.post(new Runnable()
              {
                @Override
                public final void run() {
                  Radio264816.this.removeDialog(3);
                  if (data == null) {
                    Radio264816.this.showToast(Radio264816.this.getString(R.string.unable_to_retrieve_track_info));
                    return;
                  }
                  Radio264816.this.trackTitle = (data.title != null) && (data.title.length() > 0) ? data.title : item.title;
                  Radio264816.this.trackAlbum = (data.album != null ? data.album : "");
                  Radio264816.this.trackArtist = (data.artist != null ? data.artist : "");
                  Radio264816.this.trackYear = (data.year != null ? data.year : "");
                  Radio264816.this.trackShoutcast = "";
                  Radio264816.this.trackDescription = (item.description != null ? item.description : "");
                  Radio264816.this.trackInfoScrollY = 0;
                  Radio264816.this.showingTrackInfo = true;
                  Radio264816.this.showDialog(2);
                }
              });
          }
        };
        // Asset tracks are read from the app's assets; the path is the playlist folder plus "/"
        // plus the uri, or the uri alone when the folder is null or empty.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.infoTask = assetTask;
          try
          {
            String filename = item.uri;
            String fileUrl = (this.playlist != null) ? this.playlist.folder : null;
            String tempFilename = (fileUrl != null) && (!"".equals(fileUrl)) ? fileUrl + "/" + filename : filename;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(tempFilename) });
          } catch (IOException e) {
            e.printStackTrace();

            this.infoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio264816.this.removeDialog(3);
                  Radio264816.this.showToast(item.uri);
                }
              });
          }
        }
        else {
          // Other tracks are read from their uri by a remote task.
          RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
          this.infoTask = remoteTask;
          remoteTask.execute(new String[] { item.uri });
        }
      } else if (this.handler != null)
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio264816.this.removeDialog(3);
            Radio264816.this.showToast(Radio264816.this.getString(R.string.unable_to_retrieve_track_info));
          }
        });
      return;
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Radio264816 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns whether any cache state changed; with no playlist or cache service nothing is
     * checked and false is returned. The loop stops early once the task is cancelled.
     */
    @Override
    protected final Boolean doInBackground(Void[] params)
    {
      boolean foundChange = false;
      if ((this.activity.playlist == null) || (this.activity.audioCacheService == null)) {
        if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.audioCacheService;
        }
        return new Boolean(foundChange);
      }
      // Both flags are read once before the loop, so every item sees the same network state.
      boolean mayBeAbleToWriteToExternalStorage = NetworkState.isWifi();
      boolean mayBeAbleToAccessNetwork = NetworkState.isDownloadAllowed();

      if (this.activity.audioService != null)
      {
        boolean audioServiceIsLoaded = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
        // When the service holds another playlist, the empty item is used for the comparison
        // instead of the current one.
        AudioItem items = audioServiceIsLoaded ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = this.activity.playlist.size();

        for (int index = 0; (index < count) && (!isCancelled()); index++) {
          AudioItem item = this.activity.playlist.getItem(index);
          if (item != null)
          {
            String audiofile = item.uri;
            boolean isPlaying = item.isSameAs(items);
            boolean canPlay = false;
            if (this.activity.audioCacheService.containsItem(audiofile)) {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(audiofile);
              if (cacheItem.cached) {
                // An item counts as playable only if the flag read above is set, its file name is
                // non-empty and the file exists at the service's path; a cached item failing this
                // is unmarked.
                canPlay = (mayBeAbleToWriteToExternalStorage) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                if (!canPlay) {
                  this.activity.audioCacheService.markCached(audiofile, false);
                  foundChange = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A DOWNLOADED item is marked cached if its file is there and reset to NONE
                // otherwise; either way it counts as a change.
                canPlay = (mayBeAbleToWriteToExternalStorage) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                if (canPlay) {
                  this.activity.audioCacheService.markCached(audiofile, true);
                } else {
                  this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.NONE);
                }
                foundChange = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are queued again when downloads are allowed, but only if downloadable
              // and not live.
              if ((mayBeAbleToAccessNetwork) && (state == CacheItem.CacheState.QUEUED)) {
                if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                {
                  this.activity.audioCacheService.queueDownload(item.uri);
                }
              } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!audioServiceIsLoaded) || (!isPlaying)))
              {
                this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.STOPPED);

                foundChange = true;
              }
            }

            // The current item of our playlist mirrors the service: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if ((audioServiceIsLoaded) && (isPlaying)) {
              if (this.activity.audioService.isPlaying()) {
                if (this.activity.audioService.isStreaming())
                {
                  this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.STREAMING);
                }
                else {
                  this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.PLAYING);
                }

              }
              else if (this.activity.audioService.isPaused()) {
                this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.PAUSED);
              }
              else {
                // In any other state nothing is written and no change is counted for this item.
                continue;
              }

              foundChange = true;
            }
          }
        }
      } else {
        // Without a service only the file checks run; play states are left as they are.
        int count = this.activity.playlist.size();
        for (int index = 0; (index < count) && (!isCancelled()); index++) {
          AudioItem item = this.activity.playlist.getItem(index);
          if (item != null) {
            String audiofile = item.uri;
            boolean canPlay = false;
            if (this.activity.audioCacheService.containsItem(audiofile)) {
              CacheItem cacheItem = this.activity.audioCacheService.getItem(audiofile);
              if (cacheItem.cached) {
                canPlay = (mayBeAbleToWriteToExternalStorage) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                if (!canPlay) {
                  this.activity.audioCacheService.markCached(audiofile, false);
                  foundChange = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                canPlay = (mayBeAbleToWriteToExternalStorage) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                if (canPlay) {
                  this.activity.audioCacheService.markCached(audiofile, true);
                } else {
                  this.activity.audioCacheService.setItemStatus(audiofile, CacheItem.CacheState.NONE);
                }
                foundChange = true;
              }
            }
          }
        }
      }
      return new Boolean(foundChange);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // The list is redrawn only for a run that finished uncancelled and found a change.
      if ((!isCancelled()) && (result.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String text = null;

      // All service broadcasts are ignored unless the service is playing our playlist.
      if (!Radio264816.this.isPlaybackActive()) {
        return;
      }
      if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
        intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
        // The state string is turned into a PlaybackState constant with valueOf.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState)
        {
        // Preparing shows the new title and the pause button, stops blinking and resets the time
        // to 0.
        case Preparing:
          if (Radio264816.this.audioService != null) {
            Radio264816.this.setTrackTitle(Radio264816.this.audioService.getNowPlayingText());
          }
          Radio264816.this.updatePlayPauseButtons(true);
          if ((Radio264816.this.blinkTimer != null) && (Radio264816.this.currentTimeView != null)) {
            Radio264816.this.blinkTimer.stop();
            Radio264816.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (Radio264816.this.seekBar != null) {
            Radio264816.this.seekBar.setProgress(0);
          }
          Radio264816.this.setTimeText("0:00");
          break;
        // Stopped resets the seek bar and time, shows the play button and blanks the title unless
        // it already shows no_track.
        case Stopped:
          if (Radio264816.this.seekBar == null) {
            Radio264816.this.seekBar = ((SeekBar)Radio264816.this.findViewById(R.id.seekbar));
          }
          if (Radio264816.this.seekBar != null) {
            Radio264816.this.seekBar.setProgress(0);
          }
          Radio264816.this.setTimeText("0:00");

          Radio264816.this.updatePlayPauseButtons(false);
          if ((Radio264816.this.blinkTimer != null) && (Radio264816.this.currentTimeView != null)) {
            Radio264816.this.blinkTimer.stop();
            Radio264816.this.currentTimeView.setVisibility(View.VISIBLE);
          }

          if ((Radio264816.this.statusText != null) && (!Radio264816.this.statusText.equals(Radio264816.this.getString(R.string.no_track)))) {
            Radio264816.this.setTrackTitle("");
          }
          break;
        // Playing restarts the progress loop through updatePlaybackUi and makes the time steady
        // again.
        case Playing:
          Radio264816.this.updatePlaybackUi();
          Radio264816.this.updatePlayPauseButtons(true);
          if ((Radio264816.this.blinkTimer != null) && (Radio264816.this.currentTimeView != null)) {
            Radio264816.this.blinkTimer.stop();
            Radio264816.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        // Paused shows the play button and blinks the time.
        case Paused:
          Radio264816.this.updatePlayPauseButtons(false);
          if (Radio264816.this.blinkTimer != null)
            Radio264816.this.blinkTimer.start();
          break;
        default:
          break;
        }

        // Every state change redraws the list so the rows show the new state.
        RecyclerView.Adapter adapter = Radio264816.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio264816.this.seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          Radio264816.this.seekBar.setProgress(position);
          Radio264816.this.setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
          Radio264816.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; when the service is stopped and the title does not already
        // show no_track, the title is blanked instead.
        if ((text == null) || (text.length() == 0)) {
          text = Radio264816.this.getString(R.string.no_track);
        } else if ((Radio264816.this.audioService != null) && (Radio264816.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio264816.this.statusText != null) && (!Radio264816.this.statusText.equals(Radio264816.this.getString(R.string.no_track))))
        {
          text = "";
        }
        Radio264816.this.setTrackTitle(text);
      }
      else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
        if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
          // An error message, if present, replaces the title; TRACK_CHANGED falls through without
          // any action.
          text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
          if (text != null)
            Radio264816.this.setTrackTitle(text);
        }
      }
    }
  }
}
