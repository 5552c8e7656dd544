/*
 * Runs a radio-station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and keeps the on-screen controls in step with that service. The playlist
 * is either built directly from string-array resources or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Radio264229_PlaylistManager. The manager's results come back as
 * local broadcasts and are handed over through its static loaded-playlist slot rather than through
 * the intents. onStart binds the service and registers the three local receivers, and onStop
 * undoes both, so the UI only follows service events while it is visible. Context-menu entries on
 * list rows lead to track-info dialogs, setting a sound behind permission prompts, sharing, and
 * cache download or delete requests, while shuffle and repeat choices are stored in a shared
 * preferences file and applied to both the local and the service's playlist.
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

public class Radio264229 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int swatchColor) {
        // A darkColor of -1 means no dark swatch was found, so the controls bar keeps its layout
        // background. The swatch color is still passed on, and applyToolbarColors treats its own
        // -1 as "fall back to the toolbar theme's primary color".
        if (darkColor != -1) {
            toolbarSwatch = darkColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(swatchColor);
    }

    /**
     * Dark color painted behind the music controls; it is only set when a real swatch arrives in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved across recreation, and it is
     * compared with the no_track string to decide whether a stopped player should blank its title.
     */
    private String statusText;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Picks the tint for the player controls. A primaryColor of -1 means the primary color of the
     * theme named by the toolbar_theme attribute is used; if that theme id is 0, toolbarColor
     * keeps its previous value. The tint is applied with SRC_IN to the play, pause and stop images
     * and as the text color of the title and time views, and any of these views missing from the
     * layout is skipped.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = primaryColor;
            }
        } else {
            toolbarColor = primaryColor;
        }

        // The accent starts as the tint itself, so it only differs when a toolbar theme exists to
        // derive one from.
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264229_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main is expected to hold the music_controls stub and the recycler view that
        // onCreate looks up right after this.
        setContentView(R.layout.audio_main);
    }

    // Handling the result of our request for a ringtone being set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    // Handling the result of our requests concerning playlist-loading/saving
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matchesService is true when the service has no playlist or holds the same one as
                // this screen. It is computed before playlist is replaced, so the comparison is
                // made against the old list, and it stays false when no service is bound.
                boolean matchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matchesService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // A loaded playlist keeps the current repeat mode and gets the current shuffle mode,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // A null slot leaves the current list and the service untouched.
                Playlist loaded = Radio264229_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncServicePlaylist copies the service's current index
                    // and player state into the new list before it is shown and saved, so the
                    // highlighted row and the saved state follow what is actually playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back with the repeat and shuffle modes just applied,
                    // so the file agrees with the screen.
                    savePlaylist();
                    // matchesService can only be true when audioService was non-null above, so the
                    // service is present in this branch.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // After a reload while paused, the time display goes back to blinking, since
                    // the new list may have replaced the one the blink was started for.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not yet saved, so we need to expand the template and
                // save it.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, except that the expanded list is not saved
                // here: expandPlaylist already asks the manager to save after expanding.
                boolean matchesService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matchesService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist expanded = Radio264229_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action comes back whether or not an expanded list arrived, ending
                // the progress state that expandPlaylist started with hideRefreshAction.
                showRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws on
                // an unknown name. Only an expansion failure needs UI work, which is restoring the
                // refresh action.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    // Handling the information that is cached for remote audio files
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handling information from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown name.
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                int playerType = intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero and shows play. Stopping
                        // the blinker and forcing the time view visible keeps a blink that was
                        // mid-cycle from leaving the time hidden.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null && textBlinker != null) {
                            textBlinker.stop(); // Just in case the blinker was running
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks its title, unless the title already reads
                        // no_track, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and already switches to the
                    // pause button, so the user can cancel before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && textBlinker != null) {
                            textBlinker.stop(); // Just in case the blinker was running
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi also starts the once-a-second progress poll for the new
                        // playback.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && textBlinker != null) {
                            textBlinker.stop(); // Just in case the blinker was running
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blinker, which toggles the time view
                        // until the state changes or onStop.
                        updatePlayPauseButtons(false);
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every row is rebound after any state change, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown through TimeFormatter; the seek
                // bar also moves when it has already been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, matching the Stopped branch, so a
                // late text update cannot bring a title back after a stop. For example, stopped
                // with statusText "Station A" and new text "Song" gives an empty title, while a
                // null statusText lets "Song" through.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title, and a missing
                // message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in onServiceConnected; most uses check it for null because the service
     * may not be bound yet.
     */
    private AudioService audioService;
    /**
     * When this is null, download and delete requests fall back to starting AudioCacheService with
     * an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheLoadTask;
    /**
     * Cancelled and cleared in onStop, so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Row index taken from the AutoPlayTrack extra, only on a fresh start; -1 means none.
     * Whichever of refreshPlaylistView and onServiceConnected first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Passed to StationNames.getName to build the share text used when no track text is available.
     */
    int stationIndex = -1;

    // Our Player controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; it is also the target of the blink and of the progress poll
     * when no seek bar is present.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTrackTitle. onStop and playTrack reset it to null, and refreshPlayerUi only
     * rewrites the title while it is null, so null here means the title should be refreshed from
     * the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * This screen's list. It can be replaced by loaded, expanded or service copies, which is why
     * it is compared with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Contents of the track-info dialog (id 2). They are filled by showTrackInfo or the file-info
     * listener and saved in onSaveInstanceState, so the dialog can be redrawn after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; when it is still
     * set at save time, onCreate treats the restart as a configuration change.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose info request reported an error; isNewHtml uses it to avoid requesting
     * the same URI again, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * flow is for, across the settings screen or the permission prompt; -1 means no flow is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three start false, so their context-menu entries are not added and their handlers fall
     * through; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Created on the thread that creates the activity, and used to post dialog work from the info
     * listeners back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blink runnable applies on its next tick; it flips every tick.
     */
    private boolean textBlinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the steps below check the result for
            // null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (textBlinker != null) {
                        textBlinker.start();
                    }
                }
            }

            // An empty service receives this list with autoplay off. A service that already holds
            // the same list keeps its copy, and this screen and its adapter adopt that copy so
            // both share the current index and state. A service playing a different list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Take over the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over top-of-list autoplay. Both are cleared
                // here, so a later reconnect never restarts playback. They stay set while playlist
                // is still null, for refreshPlaylistView to act on. As there, autoplay starts only
                // when the service is stopped, or when it is paused on another playlist.
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService);
                if (autoPlayIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264229_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the service also drops the load task reference so it is not reused after a
            // reconnect.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, which produces the paused
     * blink. Stopping the timer leaves whatever visibility the last tick set, which is why callers
     * force VISIBLE after stop.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so it ends on its own after a pause or stop. A position of -1 is written to the
     * seek bar as-is while the time shows 0:00. The repost goes through whichever view exists, and
     * onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers, so registration and unregistration go
        // through this one manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264229_activity_title);

        // The stub is replaced by radio_controls. An inflated id of View.NO_ID keeps the id set in
        // that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // inflate returns the inflated view, so a null result hides the stub instead of
            // leaving an empty placeholder.
            if (controls == null) { // Make sure it got inflated
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and routed to onClick; updatePlayPauseButtons repeats the
        // lookup if these are still null.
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

        // Itemized list of tracks
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean configurationChange = false;
        if (savedInstanceState != null) {
            // Restores the info-dialog contents and the refresh-action flags. A saved pendingTrack
            // means a fetch was in progress, which marks this start as a configuration change for
            // the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                configurationChange = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring statusText through setTrackTitle shows the saved title at once, before
                // the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation it is -1, so a
            // rotation does not restart a track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay the top item only on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // No new request is sent while the manager is already loading, since the list then arrives
        // through the receiver. In that case the flags are recomputed only on a fresh start, and
        // the refresh action is hidden while an expansion is running.
        if (!Radio264229_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264229_track_types, R.array.Radio264229_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day-old saved playlist is accepted only on a fresh start, otherwise it is reloaded
                boolean needImmediateLoad = !showingTrackInfo && !configurationChange;
                // 86400000 ms is 24 hours; a max age of 0 is passed in every other case.
                long maxAgeMillis = needImmediateLoad ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built directly from the four string arrays,
                // with automatic source, the current shuffle mode, repeat off and the class name
                // as id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264229/radio_playlist_1041433_437239_264229";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264229_track_files,
                        R.array.Radio264229_track_titles, R.array.Radio264229_track_descriptions,
                        R.array.Radio264229_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Shows the list and may start autoplay if the service is already connected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264229_track_types, R.array.Radio264229_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio264229_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // So the volume buttons will do the right thing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation time.
            displayRotation = display.getRotation();
        }

        // Applies the theme's colors until a swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                hideRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doneHandling = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text prefers the service's now-playing text plus the URI of a remote
                // item. It then falls back to the local current item's description, and finally to
                // a generic line naming the station.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Describe the track that's playing
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0) {
                        if (!songTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, songTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = listeningToText(currentItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                doneHandling = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                // The shuffle cases leave doneHandling false, so after setting the mode the item
                // is still passed to the base class.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // The repeat choices are only handled when a list is loaded; otherwise they go to
                // the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    doneHandling = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    doneHandling = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    doneHandling = true;
                }
            }
            break;
            case R.id.stop:
                doneHandling = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                doneHandling = true;
                // This item always only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // Refresh stores the scroll position first, then asks for a new expansion, which
                // also hides the refresh action while it runs.
                savePlaylistState();
                expandPlaylist();
                doneHandling = true;

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264229");
            }
            break;
        }
        // Items not handled here go to the base class, whose answer is returned.
        if (!doneHandling) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a sound. On API 23 and later, WRITE_SETTINGS must be granted
                // first: without it the settings-screen flow runs and comes back through
                // onActivityResult with code 50; with it, the storage permission is checked next.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares one row: listeningToText describes it, and the generic station line is
                // only used when that text is empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = listeningToText(audioItem);
                            String shareMessage = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Play after download: builds a PLAY intent for AudioService carrying the row
                // index, player type 3, the playlist id, the manager's action prefix, the title,
                // and a PendingIntent that reloads the saved playlist file. That play intent goes
                // to the cache service, either directly when bound or as the AUTOPLAY_INTENT extra
                // of a DOWNLOAD intent. Live streams and items that are not downloadable fall
                // through.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264229_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264229_PlaylistManager.createLoadIntent(this,
                                "Radio264229_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264229");
                        return true;
                    }
                }
                break;
            case 12:
                // Queues a download without autoplay, using the bound cache service when present
                // or a DOWNLOAD intent with AUTOPLAY false otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the item still
                // counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both simply play the row.
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264229");
                return true;
            case 16:
                // Pause and stop apply only when the row is the current item of the playlist the
                // service is playing; for any other row they do nothing beyond being reported as
                // handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewinds the row's stored progress to 0. A playing row is stopped first; the
                // cache record is reset whenever the cache service is bound, and the list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that fall out of the switch are still reported as handled.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds one entry per allowed action, using the group ids onContextItemSelected dispatches
        // on and the row position as item id. The ringtone entry also requires a phone service,
        // and a row whose item cannot be read gets no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is only stored when a fetch is in progress; its presence on restore marks a
        // configuration change in onCreate.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll position is read here, so the text reopens at the same place;
        // otherwise the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being rebuilt for a configuration change; onPause clears it,
        // and because retention happens after onPause it stays true until the next pause.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed, the
        // stored flow continues with the storage check; otherwise the pending request is dropped.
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm and use the row stored in
        // pendingTrackIndex. Whatever the result, the pending request is cleared afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background an expandable list is re-synced with the manager: an
        // EXPANDED status triggers a new expansion, and a SAVED status reloads the file with the
        // 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio264229_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing stores the first fully visible row plus the player state and current index, so
        // refreshPlaylistView can scroll back to the same place.
        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is only saved if no save is already running, so two saves never race for the
        // same file.
        if (playlistExpandable) {
            if (!Radio264229_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and unregistering here pairs with onStart, so the screen stops following the
        // service while it is hidden.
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
        textBlinker.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes refreshPlayerUi rewrite the title from the service after
        // the next start; seekBar is only looked up again by the Stopped state handler.
        trackTitleView = null;
        seekBar = null;

        // Ends any refresh progress display, so it is not left spinning when the screen returns.
        showRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is read on each start, so changes made elsewhere apply when this
        // screen returns.
        downloadMode = PodcastPreferences.getPlayerType(this);

        // (re)connect with the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with any service that is already bound, before new
        // broadcasts arrive.
        refreshPlayerUi();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            }
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View divider;
        View heading;
        TextView text;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    heading = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    heading = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    heading = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    heading = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    heading = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // Alas, we can't start scrolling until the layout for it has been created
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolls back to the restored position, or to 0 for newly
                                        // fetched info.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                // Because this runs on every showDialog(3), including after recreation, a saved
                // pendingTrack starts its fetch again.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    // For live streams, the stream info is fetched unless this URI's last request
                    // failed; in that case empty info goes straight to showTrackInfo, which opens
                    // the dialog with only the item title.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembered so the same URI is not read again. onStreamInfo
                                    // follows with the empty info.
                                    lastBadHtml = url;
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // For files, tags are read from an asset or from the remote URI, and the
                        // result is shown through dialog 2.
                        pendingTrack = item;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A file whose tags can't be read is an error.
                                if (info == null) {
                                    readError(item.uri, getString(R.string.unable_to_get_track_info));
                                    return;
                                }
                                trackInfoTask = null;
                                pendingTrack = null;

                                // Dialog work is posted to the handler, which runs on the thread
                                // that created the activity, before dialogs are removed or shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String line = System.getProperty("line.separator");
                                            // The title combines the item title, a blank line and
                                            // the tag title: for example "Morning" with tag "Song"
                                            // becomes "Morning", two line separators, then "Song";
                                            // without a tag title only "Morning" is shown.
                                            trackTitle = item.title;
                                            if (info != null && info.title != null && info.title.length() > 0) {
                                                trackTitle = trackTitle + line + line + info.title;
                                            }
                                            trackArtist = info != null ? info.artist : "";
                                            trackAlbum = info != null ? info.album : "";
                                            trackYear = info != null ? info.year : "";
                                            trackShoutcast = "";
                                            // The playlist's own description is the only one;
                                            // a file's tags hold none.
                                            trackDescription = item.description != null && item.description.length() > 0 ?
                                                item.description : "";

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            private void readError(String source, final String message) {
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio264229.this.showToast(message);
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        // An asset path is prefixed with the playlist folder when one is set:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". If openFd fails, the
                        // dialog is simply dismissed without a message.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //---------------------------------------------------------------------------
    // Handle button presses
    //---------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop need a bound service and are
        // sent as service actions. Previous and next either go to the service or just move the
        // local list. The shuffle and repeat indicators cycle modes and show a toast.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 when no list is loaded.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264229");
                return;
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (viewId == R.id.prev) {
            // The playlist buttons work whether we play from playlist or not, but if not we
            // still need to advance our own playlist before the user starts.
            if (isPlayingThisPlaylist()) {
                // Here the service is known to be non-null, because isPlayingThisPlaylist returned
                // true.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // The playlist buttons work whether we play from playlist or not, but if not we
            // still need to advance our own playlist before the user starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // stored mode as read by currentShuffleMode.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
            // a missing list or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                }
                return;
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                }
                return;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a list is loaded, and isSamePlaylist reports that the
        // service holds this list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return; // sanity check
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264229");
    }

    private boolean isNewHtml(String uri) {
        // A null URI is never treated as new, so no fetch starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; otherwise the single shared toast gets the new text
        // and is shown again.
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

    //--------------------------------------------------------------------------
    // Support methods
    //--------------------------------------------------------------------------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when the track arrays need the manager to expand them; it decides whether the list is
     * saved in onStop and re-synced in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from the notification; it is cleared once autoplay
     * has been decided with both a list and a service present.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * Null when the menu has no refresh entry or has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that hideRefreshAction ran before refreshItem existed, so onCreateOptionsMenu can
     * apply it later; it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh entry; it is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog only fills the
     * dialog when it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private static boolean defaultEnabled = true;

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with the
     * service's playback state, reading everything through radio, which must be set before the
     * task executes. It returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264229 radio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheChanged = false;
                // The network checks are taken once, before the loop.
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the playing item,
                    // so isSameAs finds no match on any row.
                    AudioItem playingItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each row, so a cancel from onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // A record marked cached is unmarked if its file cannot be confirmed.
                            // A DOWNLOADED record is marked cached when its file is confirmed and
                            // reset to NONE otherwise.
                            if (radio.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Make sure the file's still where we last saw it
                                    boolean cacheError = true;
                                    if (isWifi && radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File localFile = new File(fileUri);
                                            if (localFile.exists()) {
                                                cacheError = false;
                                            }
                                        }
                                    }
                                    if (cacheError) {
                                        radio.audioCacheService.markCached(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheError = true;
                                        if (isWifi && radio.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileUri = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                                File localFile = new File(fileUri);
                                                if (localFile.exists()) {
                                                    cacheError = false;
                                                }
                                            }
                                        }
                                        if (!cacheError) {
                                            radio.audioCacheService.markCached(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                // Queued downloads are restarted while online; stale playing states are cleared
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Make sure we really are still playing the track
                                    if (!isPlaylistPlaying || !isPlayingItem) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Finally the row that is actually playing is marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (isPlaylistPlaying) {
                                if (isPlayingItem) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        cacheChanged = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Make sure the file's still where we last saw it
                                    boolean cacheError = true;
                                    if (isWifi && radio.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String fileUri = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                            File localFile = new File(fileUri);
                                            if (localFile.exists()) {
                                                cacheError = false;
                                            }
                                        }
                                    }
                                    if (cacheError) {
                                        radio.audioCacheService.markCached(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheError = true;
                                        if (isWifi && radio.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileUri = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                                File localFile = new File(fileUri);
                                                if (localFile.exists()) {
                                                    cacheError = false;
                                                }
                                            }
                                        }
                                        if (!cacheError) {
                                            radio.audioCacheService.markCached(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

                return new Boolean(cacheChanged);
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // A cancelled task does not touch the UI, and the list is redrawn only when some
            // record changed.
            if (!isCancelled()) {
                Boolean cacheChanged = (Boolean)taskResult;
                if (cacheChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist(long fileAgeMillis) {
        // Asks the manager to load the saved file no older than fileAgeMillis. The answer comes
        // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        String managerAction =
            "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.LOAD";
        Intent intent = new Intent(managerAction, null, this, Radio264229_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264229_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        String managerAction =
            "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(managerAction, null, getApplicationContext(), Radio264229_PlaylistManager.class);

        // A template list with the current shuffle mode, repeat off and the class name as id is
        // placed in the manager's static slot before the EXPAND request is sent, so the manager
        // has it when the request is handled.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264229/radio_playlist_1041433_437239_264229";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264229_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264229_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264229_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264229_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264229_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264229_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action shows progress until the EXPANDED broadcast, an expansion error, or
        // onStop shows it again.
        hideRefreshAction();
    }

    private void savePlaylist() {
        // The list reaches the manager through its static slot; only the file name travels in the
        // intent.
        Playlist newPlaylist = playlist;

        String managerAction =
            "com.dalroren.radio.al.alam.Radio264229.PlaylistManager.action.SAVE";
        Intent intent = new Intent(managerAction, null, this, Radio264229_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264229_playlist.json");

        Radio264229_PlaylistManager.setLoadedPlaylist(newPlaylist);
        startService(intent);
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily; a layout without it makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state and the stop
        // checks still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        // Sets the local current index first, so the list highlights the row even if playback
        // cannot start. The item is then read back through the adapter, and only with both an item
        // and a service is the list handed over and PLAY sent with the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi rewrite the title from the
            // service.
            trackTitleView = null;
            // When the service reference survives but the binding is gone, it is bound again with
            // the play intent, and refreshPlayerUi is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void showRefreshAction() {
        // Collapses the refresh item's action view and clears the deferred flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void hideRefreshAction() {
        // Expands the refresh item's action view. If the menu does not exist yet,
        // startProgressPending records the request so onCreateOptionsMenu can apply it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressPending = refreshItem == null;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is on this list; in
        // every other case play is shown. For example, a Preparing broadcast for this list shows
        // pause, while playback of another list keeps play visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshPlayerUi() {
        // Does nothing unless the service is playing this list. With a track, the title is
        // refreshed only when the cached view was cleared, and the time shows the position, or
        // 0:00 for -1.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps repeated calls from stacking several polls.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare runs before the comparison. When the service's list does not match the
        // current one but isSamePlaylist links it to newPlaylist, the service's current index is
        // reused if it points at the playing item; otherwise the playing item is looked up in
        // newPlaylist by item, then by URI. A service list unrelated to newPlaylist returns early
        // and keeps its own list. In every other case the service state is copied and the service
        // adopts newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        int itemLayout = R.layout.audio_list_row_radio264229;
        // The adapter is created once and later only given the new list, so this screen stays the
        // click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, itemLayout));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaylistState, or to the top when nothing is
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay is decided only once both a list and a service exist; until then autoPlayIndex
        // and autoPlayPending stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Refresh playlist and start playing
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or when it is paused on another
                // playlist. autoPlayIndex is cleared either way.
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                // Start playing top of list
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay it returns early; autoPlayPending is already false on
                // this path.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with NO_POSITION (for example an empty list)
            // stored as 0, plus the list's player state and current index; commit writes
            // synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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

    private String listeningToText(AudioItem item) {
        // Builds the share line as title plus the non-empty album, genre and year in parentheses,
        // followed by the URI for a remote item. For example, title "Jazz FM" with genre "Jazz"
        // and year "1999" gives "Jazz FM (Jazz, 1999)". Without a title the URI alone is used, and
        // the result is always wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String genre = item.genre;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasGenre || hasYear) {

                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasGenre) {
                            title += genre;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The saved PLAYLIST_MODE preference wins; without one, the local list's mode, then the
        // service's, then SEQUENTIAL is used. A stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        SharedPreferences prefs = getPlaylistPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to both the local and the service's list and is stored as PLAYLIST_MODE,
        // so a later load or expansion picks it up through currentShuffleMode; the menu paths pass
        // no message, so they show no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode, the local list gets the field, and the choice
        // is stored as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A preferences file shared by name, so the stored shuffle and repeat modes are not
        // private to this screen.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private String ringtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stores the request before asking for storage permission, so the result callback knows
        // the row. When a rationale is due, a confirm dialog asks first, and its OK requests
        // permission with the stored code; the grant then arrives in onRequestPermissionsResult
        // under the same code 1 to 3. When permission is already granted, the sound is set at once
        // and the pending request cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which still holds the
                                // code stored above unless another flow replaced it.
                                ActivityCompat.requestPermissions(Radio264229.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);

                return;
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case 1: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request and offers the write-settings screen; OK opens it for this package,
        // and anything else or a cancel drops the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);

                        // Code 50 is what onActivityResult matches to resume the stored request.
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart through the which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage, a loaded list, a valid row and a
        // non-stream item; a ringtone also needs a phone service. Each failed check shows its own
        // toast, and otherwise SetRingtoneService receives the item, the playlist folder and the
        // sound type.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clears the fetch state at once, then fills the dialog fields on the handler's thread and
        // replaces progress dialog 3 with info dialog 2.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String status;
                    // The empty info is recognized by reference, so an empty result shows only the
                    // item title with a blank status.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        trackTitle = streamInfo.getSongTitle().length() > 0 ?
                            item.title + line + line + streamInfo.getSongTitle() :
                            item.title;

                        // A non-zero status reads as online. The status text then lists current
                        // and unique listeners, peak, maximum and bitrate, one line each, and is
                        // shown in the dialog's stream status section.
                        status = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + line;

                        status += getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) + line;
                        status += getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + line;
                        status += getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + line;
                        status += getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        status = "";
                    }

                    trackShoutcast = status;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
