/*
 * Runs one radio station screen: it lists the tracks of a playlist in a RecyclerView, binds to
 * AudioService and drives playback by sending it intents, and mirrors the player's state back into
 * the play/pause buttons, the title and the time text through local broadcasts. The playlist is
 * built straight from string-array resources, or, when it is expandable, comes through
 * Radio264104_PlaylistManager, which loads, expands and saves it and reports back with broadcasts.
 * Those broadcasts replace the playlist field and push the new list to the service. A per-track
 * context menu opens a track info dialog, which background tasks fill, and starts setting a
 * ringtone, notification or alarm sound after the write-settings and storage permission steps. The
 * service binding and the three receivers are created in onStart and released in onStop, so most
 * service-dependent code has to cope with audioService being null.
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
 * The adapter reports row taps through onItemClick and long presses through
 * onCreateItemContextMenu. onClick handles the transport controls and the shuffle and repeat
 * indicators.
 */
public class Radio264104 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable passes
     * it the activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // Dialog IDs
    private static final int IDD_TRACK_INFO = 2;
    /**
     * IDD_LOADING is the progress dialog, and its onPrepareDialog starts the info fetch for
     * pendingItem. When the fetch ends, the callbacks remove it and show IDD_TRACK_INFO with the
     * collected fields.
     */
    private static final int IDD_LOADING = 3;

    /**
     * Passed to StationNames.getName to build the fallback share text when neither the service nor
     * the playlist gives a track title.
     */
    int defaultLabelId = -1;
    /**
     * Holds the requested sound kind (1 ringtone, 2 notification, 3 alarm) while the
     * write-settings screen or a permission dialog is open. -1 means no request is pending, and it
     * is reset together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. It is read back in onActivityResult and
     * onRequestPermissionsResult to finish the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart, because the preference can change while
     * the screen is stopped.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of stacking toasts.
     */
    private Toast toast = null;

    // Text colors of the playback controls
    private int themeColor = -536870913;
    /**
     * Assigned in applyThemeColors. themeColor tints the play, pause and stop icons and the title
     * and time text, and the accent is derived from it.
     */
    private int themeColorAccent = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * Obtained in audioConnection.onServiceConnected and nulled in onDestroy. Until the bind
     * completes, click handlers and receivers that need it return early or take a local fallback
     * path.
     */
    private AudioService audioService;

    // Controls UI state
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the playlist goes through Radio264104_PlaylistManager instead of being built
     * inline. It controls saving in onStop, reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. It is set whenever the playlist is expandable
     * and is restored from saved state.
     */
    private boolean needsRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True only on a fresh launch that did not come from the notification. It lets the first
     * connection or list refresh start track 0, and is then cleared so playback is not restarted
     * on later reconnects.
     */
    private boolean autoPlayOnStart;

    /**
     * Each of these three flags controls both whether the matching context-menu entry is added and
     * whether its group is acted on in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Controls the per-track share entry (group 4) in the context menu.
     */
    private boolean shareAllowed = true;

    /**
     * The refresh menu item. It is null until the options menu is created, and also when
     * needsRefresh removed it from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the menu item existed.
     * onCreateOptionsMenu applies it, and it is kept in the saved state.
     */
    private boolean refreshPending;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = true;

    /**
     * The receivers are created and registered with broadcastManager in onStart, and unregistered
     * and nulled in onStop. A null field therefore means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned first thing in onCreate, because onStart registers the receivers on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info request failed. isNewHtml compares against it so that
     * stream is not queried again. It is saved under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity treats the fetch as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the loading dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Fields the info callbacks fill and onPrepareDialog copies into the dialog views. They are
     * saved and restored one by one, so the dialog can be rebuilt after recreation without a new
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, only on first creation.
     * -1 means no request. It is cleared after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Can be swapped for the service's own instance in onServiceConnected, or for the manager's
     * copy when a load or expand finishes. Code should not keep a reference to it across those
     * callbacks.
     */
    private Playlist playlist;
    /**
     * These are set by cacheConnection. Context-menu cases check audioCacheService and, when it is
     * null, fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingInfoLoader;

    // UI references
    private TextView timeView;
    /**
     * These views are looked up lazily by the setters and other code. onStop nulls titleView and
     * seekBar, so the next lookup finds the current views again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toggled by the blink timer to alternate the visibility of the playback time
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity. The info task callbacks post to it to
     * remove and show dialogs.
     */
    private final Handler handler = new Handler();

    // Blinks the playback time while the track is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeView stays null until setTimeText first finds it, so ticks before then do
            // nothing. Each tick applies the current flag and then inverts it, which alternates
            // visible and invisible.
            if (timeView != null) {
                timeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the progress bar and playback time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable posts itself again only while the service reports playing, so pausing
            // or stopping ends the one-second loop without an explicit cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the time text then falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on whichever view drove this one, seekBar here and
                    // timeView below. onStop removes the callback from both views.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // This path runs when no seek bar has been found and updates only the time
                    // text.
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * The hooks below are read by the base activity: a list screen (not a detail screen) with a
     * toolbar and without custom window colour handling.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The controls row is inflated later from a ViewStub inside this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the content view and toolbar exist before findViewById
        // and setToolbarTitle are called.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264104_activity_title);

        // Swaps the stub for the radio_controls layout. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View controlLayout = stub.inflate();
            if (controlLayout == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is still null, and registered with this activity so
        // onClick handles it.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read previous task state from savedInstanceState
        boolean restoringTrackInfo;

        // Rebuilds the dialog and refresh state from the keys written in onSaveInstanceState.
        // restoringTrackInfo becomes true when the info dialog was open or when a fetch was in
        // progress.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as restoring track info even if the dialog itself
            // was not showing yet.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen before the service has reconnected.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // The intent extras are honoured only on first creation. A rotation recreates the
            // activity with the same intent, and reading them again would restart the requested
            // track.
            autoPlayTrack = savedInstanceState == null? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a fresh launch with
        // "fromNotification" true gives false, and any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, the playlist is either requested from it or built here. When
        // it is busy, its broadcast delivers the list later and PlaylistManagerReceiver installs
        // it.
        if (!Radio264104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264104_track_types, R.array.Radio264104_track_files);

            if (playlistExpandable) {
                // 86,400,000 ms is 24 hours, the MAX_AGE_MILLISECS passed when no track info needs
                // restoring. A restore passes 0 instead.
                needsRefresh = true;

                // A restored track info dialog forces the playlist to be reloaded
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264104/radio_playlist_1041433_437239_264104";
                expander = expander.fromResources(this, R.array.Radio264104_track_files,
                        R.array.Radio264104_track_titles, R.array.Radio264104_track_descriptions,
                        R.array.Radio264104_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The play order comes from getDefaultPlayOrder, and the repeat mode starts OFF.
                // The class name is used as the playlist id, which isSamePlaylist checks depend on
                // elsewhere.
                expander.shuffleMode = getDefaultPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();

                // Creates the adapter for the new list. It starts no playback yet because
                // audioService is still null at this point.
                refreshList();
            }
        } else {
            // On a recreation the restored playlistExpandable and needsRefresh values stay as they
            // were, so only a first start recomputes them.
            if (savedInstanceState == null) {
                // First start while the playlist manager is busy
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264104_track_types,
                        R.array.Radio264104_track_files);
            }

            // If the manager is expanding, refresh progress is requested. The menu usually does
            // not exist yet, so updateRefreshItem only sets refreshPending.
            if (Radio264104_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If access is now granted, the stored ringtone request continues with the storage
        // permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        // The share item is forced into the toolbar as an always-visible action with its own icon.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is kept only when the playlist can be refreshed. A progress request
        // that arrived before the menu existed is applied now through updateRefreshItem.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater as well as the menu and finishes building
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String toastText;
        boolean wasHandled = false;

        switch (item.getItemId()) {
            // Share text is built from the service's now-playing text and, for a remote item, its
            // URI. If the service has no track it comes from the playlist's current item. If both
            // give nothing it falls back to the station name. Example: title "Song", remote URI
            // "u" gives listening_to("Song") + " u".
            case R.id.share:
                wasHandled = true;
                toastText = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Get track info
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        toastText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toastText.length() > 0)
                            toastText += " ";
                        toastText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        toastText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (toastText.length() == 0)
                    toastText = getString(R.string.listening_to, StationNames.getName(this, defaultLabelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toastText);
                startActivity(shareIntent);
                break;

            // This item always shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            case R.id.stop:
                if (audioService != null){
                    // The action string comes from the service, and the service's runtime class is
                    // the target, so the running service gets the stop request.
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }

                wasHandled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = null;

                // The shuffle cases leave wasHandled false, so the selection also goes on to the
                // superclass handler.
                setPlayOrder(shuffleMode, toastText);

                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = null;

                setPlayOrder(shuffleMode, toastText);

                wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat cases count as handled only when a playlist exists. Without one, the
                // item goes on to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = null;

                    setRepeatMode(repeatMode, toastText);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = null;

                    setRepeatMode(repeatMode, toastText);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = null;

                    setRepeatMode(repeatMode, toastText);
                    wasHandled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again from
                // resources, so refreshList can scroll back to it when the new list arrives.
                savePlaybackState();
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264104");
                wasHandled = true;
                break;
        }

        // Unhandled items go to the base class, and its result is returned.
        if (!wasHandled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play gives the service this playlist and player type 3, both on the service object and
        // in the intent. It then starts playback at the playlist's current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264104");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // If the service is playing this list, it moves to the previous track. Otherwise only
            // the local index moves and the rows are redrawn to show the new current track. With
            // no playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the stored play order (getDefaultPlayOrder), not on the
            // playlist field, and the toast confirms the new state.
            if (getDefaultPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Advance from the current repeat mode to the next one
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap gives ONE_TRACK.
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

    /**
     * The group id selects the action and the item id is the track index, as set up in
     * onCreateItemContextMenu. 6 shows track info. 1, 2 and 3 set a ringtone, notification or alarm
     * sound, and 4 shares. 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15
     * play, 16 pauses, 17 stops, 18 restarts and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (id == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        switch (group) {
            // The context-menu entry only stores the item and shows the loading dialog. The fetch
            // itself starts in onPrepareDialog for IDD_LOADING, which also runs again when the
            // dialog is restored after recreation.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(IDD_LOADING);
                    }
                }
                return true;

            case 1:
                if (ringtoneAllowed) {
                    // Setting a sound first needs system write-settings access. Without it, the
                    // user is sent to the settings screen and the request is finished later in
                    // onActivityResult.
                    if (canWriteSettings())
                        requestRingtonePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);

                    return true;
                }

                // A disabled kind breaks out of the switch and still reports handled through the
                // final return.
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);

                    return true;
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);

                    return true;
                }

                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String statusText = buildNowPlayingText(audioItem);

                            // buildNowPlayingText wraps its result in listening_to, so the
                            // station-name fallback only applies if that format produces empty
                            // text.
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;

            // Download and play: a PendingIntent that starts the service's PLAY action is handed
            // to the cache service, which fires it when the download finishes. Live streams and
            // non-downloadable items do nothing, but the case still returns true.
            case 11:
                // Download to the cache, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // RequestCodes.next supplies separate request codes for the autoplay and
                        // playlist-load PendingIntents, so the system keeps them as distinct
                        // PendingIntents instead of reusing one.
                        int code = RequestCodes.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;

                        Intent bgPlayIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", id);
                        bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if (tempPlaylist != null)
                            bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    tempPlaylist.id);

                        // The manager prefix and the nested load PendingIntent give the service
                        // what it needs to reload this playlist by id when the download finishes.
                        bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264104_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

                        // Also specify playlist load intent
                        Intent loadIntent = Radio264104_PlaylistManager.createLoadIntent(this, "Radio264104_playlist.json");

                        bgPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // Launches the player when the download finishes
                        PendingIntent handler = PendingIntent.getService(this, code,
                                bgPlayIntent, 0);

                        if (handler != null) {
                            // See if we can download on the already-bound service
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, handler);
                            } else {
                                // Queue the item for background download and launch when
                                // download finishes.
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        audioItem.uri);

                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        handler);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The play event is logged only after the download has been handed off.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264104");
                        return true;
                    }
                }

                return true;

            // Download only. It is queued on the bound cache service or, without one, sent as a
            // DOWNLOAD intent with autoplay false.
            case 12:
                // Download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // See if we can download on the already-bound service
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        // Queue the item for background download
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);

                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                audioItem.uri);

                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY",
                                false);

                        startService(downloadIntent);
                        return true;
                    }
                }

                return true;

            // Cancelling needs the bound cache service, because no intent fallback exists for it.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                return true;

            // Both groups play the track directly through playTrack.
            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264104");
                return true;

            case 16:
                // Pause takes effect only if the service is playing this same playlist and the row
                // is its current track. Pausing is sent as an intent, and autoplay is switched off
                // first.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Same list, so pause the track
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                    return true;
                }
                return true;

            case 17:
                // Stop uses the same same-list and current-track test as pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    // Same list, so stop the track
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                    return true;
                }
                return true;

            case 18:
                // Restart sets the cached progress of the URI back to 0. When the row is the
                // service's current track it also plays again. Rows are redrawn only if something
                // was updated.
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // Same list, so continue playing this track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));

                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(id), 0);

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        // Tell adapter to notify data set change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached copy through the bound service or, without one, with a DELETE
            // intent to AudioCacheService.
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        // Queue the item for background delete
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);

                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                audioItem.uri);

                        startService(deleteIntent);
                        return true;
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by groups 1 to 4 when their flag is off or sharing built no intent. These still
        // report the item as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshList can scroll
        // back when the screen returns.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        // The binding, receivers and UI sync are set up here and undone in onStop, so they exist
        // only while the screen is visible.
        super.onStart();

        // Preference might have changed since the last time we were active.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The START intent carries
        // player type 3. The request flag keeps a later onStart from binding again before the
        // connection arrives.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent service = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                        null, this, AudioService.class);

                service.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                bindService(service, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // Register the listeners.
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the player. The other two below listen for ringtone results and
            // playlist manager results.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Usually a no-op on first start because audioService is still null. onServiceConnected
        // calls it again once bound.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved when leaving, unless the manager is already saving or expanding
        // and will store it itself.
        if (playlistExpandable && !Radio264104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        // Dropping these references makes the next update look the views up again. syncPlaybackUi
        // refreshes the title only when titleView is null.
        titleView = null;
        seekBar = null;

        // The progress spinner is collapsed, and any pending request to show it is forgotten.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no toolbar colour, so the controls background stays as it is.
        // The text colour is applied in any case.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, the manager's status decides the next step. EXPANDED expands again from
        // resources. SAVED loads the saved file with the 24-hour maximum age. Other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog is called, including for the cached dialog instance. That is
        // why the views are filled here and not in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case IDD_TRACK_INFO:
                // Needs both the open flag and the view inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each of the sections below (artist, album, year, stream status, description)
                    // is shown with its heading and divider line only when its text is non-empty,
                    // and hidden with GONE otherwise.
                    View heading, line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Scrolling before layout would have no height to scroll
                            // through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // The fetch starts from here. The loading dialog appears first, and the task callbacks
            // later replace it with the info dialog.
            case IDD_LOADING:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried only if its URI differs from the last one that
                    // failed. A failed stream opens the dialog at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo stream) {
                                    openTrackInfo(item, stream);
                                }

                                @Override
                                public void onError(String exMsg, int code) {
                                    // Remember the stream that failed so it isn't queried again.
                                    // onStreamInfo follows with the empty info.
                                    lastHtml = item.uri;
                                }
                            });
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // This stream failed before, show the info we already have
                            openTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Files use a TrackInfoListener, and the asset and remote tasks report to
                        // the same callback.
                        pendingItem = item;

                        // Shared by the asset and the remote file tasks
                        TrackInfoListener infoCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Clearing the pending fields first means a later save no longer
                                // records the fetch as running.
                                pendingTask = null;
                                pendingItem = null;

                                // The dialog changes are posted to handler so they run on the
                                // thread that created it.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(IDD_LOADING);

                                            trackInfoTitle = item.title;
                                            // File tracks have no stream status, so that section
                                            // stays hidden. A null info leaves artist, album and
                                            // year empty.
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(IDD_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            // Asset file
                            AssetInfoTask task = new AssetInfoTask(infoCallback);

                            pendingTask = task;
                            try {
                                String uri = item.uri;

                                // Prepend any track folder
                                String trackFolder = playlist != null? playlist.folder : null;
                                // A non-empty playlist folder is put in front of asset paths.
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (trackFolder != null && !"".equals(trackFolder))
                                    uri = trackFolder + "/" + uri;

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(IDD_LOADING);
                                            openTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote file
                            RemoteInfoTask task = new RemoteInfoTask(infoCallback);

                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, the loading dialog is removed again, for example when
                    // it is restored with no pending item.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(IDD_LOADING);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case IDD_TRACK_INFO:
                // The managed dialog is created once and reused by later showDialog calls until
                // removeDialog discards it. onPrepareDialog fills it each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancel clear the flag, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                return dialog;

            case IDD_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request creates a fresh one. Nothing happens if no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(IDD_LOADING);
                        }
                    }
                });
                return progressDialog;

        }

        return super.onCreateDialog(id);
    }

    private boolean isNewHtml(String html) {
        // Returns false for a null URI and for the last failed URI, and true otherwise. Example:
        // lastHtml "u" gives false for "u" and true for "v".
        return html != null? !html.equals(lastHtml) : false;
    }

    @Override
    protected void onDestroy() {
        // A task still running is cancelled, so its callbacks do no further work for this
        // instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is captured only when the scroll view is found. Otherwise the
            // existing trackInfoScrollY value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Brings the cache records for each playlist URI in line with the files on disk and the
     * player's current item. The activity field must be set before execute, because doInBackground
     * uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264104 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            int count;
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // canCache is the Wi-Fi state, and a cached file counts as present only when it is
                // true. canDownload controls requeuing.
                boolean canCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so cancel(true) in onStop
                        // stops the loop between items.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        boolean isCurrentItem;

                        if (item != null) {
                            String uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the cached file has been deleted, update status in cache
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is absent, or which is
                                    // checked while not on Wi-Fi, is unmarked.
                                    if (!(canCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are queued again when downloads are allowed. Live
                                // streams and non-downloadable items are skipped.
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Requeue any queued items that might have gotten
                                        // interrupted in the middle of a previous queue.
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // An item marked as playing that the player isn't playing is stopped.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of current item based on player
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Playing sets STREAMING or PLAYING depending on whether the
                                // service streams. Paused sets PAUSED. A stopped player leaves the
                                // record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming()?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and play states are not
                    // touched.
                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri =  item.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService temp = activity.audioCacheService;
                }
            }
            // The flag is boxed for onPostExecute, which redraws the list only when at least one
            // record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changedValue) {
            Boolean changed = (Boolean)changedValue;
            // A cancelled task skips the redraw even if it found changes.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    // Tell adapter to notify data set change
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

    private boolean isCacheFilePresent(String fileName) {
        // Returns false for an unbound cache, a null or empty name, or a path that does not exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the play order and repeat mode. The list position
        // goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        // Lower-cases the type name and appends "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. The cache data file is
            // selected before the load request, which starts parsing this station's cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            // Kick off cache parse
            audioCacheService.requestLoad("Radio264104_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A disconnect also drops the pending info loader.
            cacheServiceBound = false;
            pendingInfoLoader = null;
        }
    };

    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String text) {
        // The order is applied to the local list and to the service's list, which can be a
        // different object, and is then stored as the enum name for getDefaultPlayOrder. A null or
        // empty text shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = audioService != null? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;

        // Save the value to settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service gets the mode through setRepeatMode. The local list's field is set directly.
        // The name is stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void updateRefreshItem() {
        if (refreshItem != null) {
            // Expanding the action view shows the progress indicator. With no item yet, the
            // request is kept in refreshPending.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Apply once the menu item is available
            refreshPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    private void syncPlaybackUi() {
        // Update the playback state
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed from the service only when titleView has been dropped
                // (after onStop or playTrack). setTrackTitle then finds the view again.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update time of existing track
                int timeMs = audioService.getPosition();
                if (timeMs != -1) {
                    setTimeText(TimeFormatter.format(timeMs));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    // The callback is removed before it is posted, so there is never more than one
                    // pending tick from this call.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Update buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows and play hides only when playing is true and this playlist is the service's.
        // Example: playing another station's list shows play here.
        boolean isMyTrack = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isMyTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isMyTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void loadPlaylist(long timeout) {
        // Asks the manager to load the saved JSON file. A copy older than timeout milliseconds is
        // refused by the manager, which then answers PLAYLIST_NOT_LOADED and triggers an expand.
        Intent pmIntent = new Intent("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.action.LOAD", null, this,
                Radio264104_PlaylistManager.class);
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264104_playlist.json");
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(pmIntent);
    }

    private void loadPlaylistFromResources() {
        Intent pmIntent = new Intent("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264104_PlaylistManager.class);

        // The manager's current playlist is seeded with the same path, id and modes onCreate uses.
        // The EXPAND intent then carries the four resource array ids to fill it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264104/radio_playlist_1041433_437239_264104";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio264104_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264104_track_files);
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264104_track_titles);
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264104_track_descriptions);
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264104_track_types);

        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264104_playlist.json");
        // The expanded list is saved to the JSON file straight away, so a later onStart can load
        // it instead of expanding again.
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);
        updateRefreshItem();
    }

    private Playlist.ShuffleMode getDefaultPlayOrder() {
        SharedPreferences prefs = getPrefs();
        // Fallback order: the stored PLAYLIST_MODE, then the playlist's mode, then the service's
        // mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw IllegalArgumentException.
        String savedOrder = prefs != null? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playOrder = savedOrder != null? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (playOrder == null) {
            if (playlist != null)
                playOrder = playlist.shuffleMode;
            else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();

            serviceBound = true;

            syncPlaybackUi();

            // A bind while paused restarts the blinking that onStop turned off.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Make sure timer is blinking if track is paused
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no list yet, it gets this one without autoplay. If it already
                // holds the same playlist, that instance replaces the local one, so index and
                // state are shared and the adapter shows it.
                if (serviceList == null || serviceList.size() == 0) {
                    // First play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A track requested by the launching intent takes precedence over auto-playing
                // track 0. As in refreshList, either plays only when the player is stopped, or is
                // paused on a different playlist. Both flags are cleared so a later reconnect does
                // not start playback again.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as item click and context menu
        // listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            // First load
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264104);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to stored position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the listIndex stored by savePlaybackState, or 0 if none was stored.
            int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentTrack);
        }

        if (playlist != null && audioService != null) {
            // Playback is started under the same rule as in onServiceConnected. Example:
            // autoPlayTrack 2 and a stopped service play track 2.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else
                return;

            // Cleared after a request was tried, even if the player's state blocked playback.
            autoPlayOnStart = false;
        }
    }

    private void savePlaybackState() {
        // Save current playlist position
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example with an empty list,
            // stores 0.
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentTrack == RecyclerView.NO_POSITION)
                currentTrack = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        // The player state name and the current index are saved only when a
                        // playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0)
            return;

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264104");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Check playlist item, bring up appropriate menu
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed) {
                // The ringtone entry also needs a phone radio.
                if (hasPhoneRadio()) {
                    menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void openTrackInfo(final AudioItem item, final StreamInfo stream) {
        // Clears the pending fetch first, so a save during the posted work does not record it
        // again.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(IDD_LOADING);

                    String shoutcastText;

                    // Stream info is used only when it is not the shared empty instance (an
                    // identity comparison). A song title goes two line separators below the
                    // station title. The status line says online for any non-zero status.
                    if (stream != null && stream != StreamInfo.empty()) {
                        String seperator = System.getProperty("line.separator");

                        trackInfoTitle = stream.getSongTitle().length() > 0 ? item.title + seperator + seperator + stream.getSongTitle() : item.title;
                        shoutcastText = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + seperator + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners)
                                + seperator + getString(R.string.metadata_peak_listeners, stream.peakListeners)
                                + seperator + getString(R.string.metadata_max_listeners, stream.maxListeners)
                                + seperator + getString(R.string.metadata_bitrate, stream.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. A missing adapter or item does nothing.
        AudioItem item = audioAdapter != null? audioAdapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service to get things moving
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", track);
            startService(svcIntent);

            // Nulling titleView makes syncPlaybackUi fetch the new now-playing text.
            titleView = null;

            // Kick off service binding
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    // Build a message for view or share operations
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, genre)" from the non-empty fields, adds the URI for remote
        // items, and wraps the result in listening_to. Example: "Song", artist "A", remote "u"
        // gives listening_to("Song (A) u"). With no title, the URI alone is used.
        String trackPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    // We have some metadata to show
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasGenre)
                            trackTitle += ", " + genre;
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasGenre)
                            trackTitle += ", " + genre;
                    } else if (hasGenre) {
                        trackTitle += genre;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackPlayingText = trackTitle + item.uri;
                } else {
                    trackPlayingText = trackTitle;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0)
                    trackPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackPlayingText);
    }

    /**
     * The last text passed to setTrackTitle, kept even when no view was found. It is saved under
     * "StatusText".
     */
    private String statusText;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this playlist, so another
            // station's updates do not change this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, because valueOf throws on
                // a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            // Playing and Preparing stop the blink and leave the time visible. It
                            // could otherwise be stuck invisible from a blink tick.
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped sets the time back to zero, finds the seek bar again if needed, and
                    // clears the title unless it already shows the no_track text.
                    case Stopped:
                        // Set time to zero
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Tell adapter to notify data set change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when no seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While stopped, a real title is replaced by an
                // empty string unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    // Keep the title cleared while the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Player errors are shown in the title line, and statusText keeps them.
                if (errMsg != null) {
                    // Show error message to the user
                    setTrackTitle(errMsg);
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

    private void requestRingtonePermission(int code, int id) {
        // The request is stored first, because the permission result arrives later in a callback
        // that has only the request code.
        pendingRequestCode = code;
        pendingTrackIndex = id;

        // External storage write permission is needed before a file can be set. If the system asks
        // for a rationale, an explanation dialog comes first. The sound kind is the request code,
        // so onRequestPermissionsResult maps 1, 2 and 3 back to a type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264104.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending request
            // is cleared.
            switch (code) {
                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The result uses the stored pendingTrackIndex and is applied only if the first result is
        // granted. A cancelled request delivers empty arrays.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are cleared after any result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtone(int id, int type) {
        // Checks in order: mounted external storage, a valid index, not a live stream, and a phone
        // radio for the ringtone type. The first failed check shows a toast naming the sound kind.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type, and
                    // answers with the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps RingtoneManager types to display names for the toasts. Any other type throws
        // IllegalArgumentException.
        int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's list should be replaced is worked out before the local
                // playlist is swapped, by comparing against the old list. A service with no list
                // also gets the new one.
                boolean syncAudioPlaylist = false;

                // Check if audio is bound
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    syncAudioPlaylist = temp == null || temp.isSamePlaylist(playlist);
                }

                // The old repeat mode and the stored play order are read before the swap, so they
                // can be carried onto the new list.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getDefaultPlayOrder();

                // Retrieve the updated playlist (replaces the existing one)
                Playlist newList = Radio264104_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    // A replacement list keeps the repeat mode of the previous list and takes the
                    // default play order.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // syncPlaylist hands the new list to the service while keeping its current
                    // track. The adapter is then refreshed and the list saved back to the file.
                    syncPlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (syncAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Make sure timer is blinking if track is paused
                        AudioService.PlaybackState state = audioService.getState();
                        // Blinking starts again if the newly installed list is paused in the
                        // service.
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                loadPlaylistFromResources();
            } else if ("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list is installed like a loaded one, without saving here, because
                // the EXPAND intent already asked the manager to save. The refresh progress is
                // then hidden.
                boolean syncAudioPlaylist = false;

                // Check if audio is bound
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    syncAudioPlaylist = temp == null || temp.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getDefaultPlayOrder();

                // Retrieve the updated playlist (replaces the existing one)
                Playlist newList = Radio264104_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylist(playlist);

                    refreshList();
                    if (syncAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status must be a PlaylistStatus name. Only an expand error needs UI
                // work, which is closing the refresh progress.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus enumValue = PlaylistStatus.valueOf(status);
                    switch (enumValue) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        Intent pmIntent = new Intent("com.dalroren.radio.al.alam.Radio264104.PlaylistManager.action.SAVE", null, this,
                Radio264104_PlaylistManager.class);
        pmIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264104_playlist.json");
        // The manager saves whatever list it holds, so the current playlist is handed over before
        // the SAVE intent starts.
        Radio264104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a local playlist that isSamePlaylist matches against
        // the service's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void syncPlaylist(Playlist newlist) {
        if (audioService == null || newlist == null)
            return;

        // When the service's list does not match the activity's list and is a different playlist,
        // the service keeps its list. Otherwise the playing item's index is carried over: the
        // stored index if it still points at the current item, else the item found by equality,
        // else by URI. Example: current index 3 holding the playing item stays 3.
        Playlist curList = audioService.getPlaylist();
        if (curList != null) {
            Playlist.prepare();
            if (!curList.matches(this.playlist)) {
                if (!curList.isSamePlaylist(newlist))
                    return;

                // Find the item that's currently playing
                int index = curList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(curList.getItem(index), audioService.getCurrentItem())) {
                    // Couldn't match index by given value. See if we can find a track that matches.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newlist.indexOf(item);
                        // If can't match exact copy, try to match uri
                        if (index == -1) {
                            index = newlist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newlist.isValidIndex(index))
                    newlist.setCurrentIndex(index);
            }

            // The new list takes on the player's state before it goes to the service.
            newlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newlist);
        audioService.playerType = 3;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text survives until the view
        // is found and can be saved.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily.
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private boolean canWriteSettings () {
        // Writing system settings needs an explicit grant from Marshmallow on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as
        // none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int code, int id) {
        // The request is stored so onActivityResult with code 50 can finish it after the user
        // returns from the settings screen.
        pendingRequestCode = code;
        pendingTrackIndex = id;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this app's package. Negative,
                        // other buttons and cancel drop the request.
                        writeSettingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(message, listener, cancelListener);
    }

    private void showToast(String text) {
        // Empty text shows nothing.
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void applyThemeColors(int color) {
        // -1 takes the text colour from the toolbar theme. If no theme resource is found,
        // themeColor keeps its current value. The accent falls back to themeColor when the theme
        // is missing.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        } else
            themeColor = color;

        themeColorAccent = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text get
        // the same colour.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Assigned in onCreate and used without null checks by handlers that redraw rows.
     */
    protected RecyclerView recyclerView;

    // Layout Manager used to position items in the RecyclerView
    protected LinearLayoutManager layoutManager;
}
