/*
 * Drives a radio station list screen: it shows a Playlist in a RecyclerView, sends play, pause,
 * stop, previous and next requests to AudioService through intents, and mirrors the service's
 * state in the buttons, the title and a blinking time display. onCreate builds the list straight
 * from resource arrays, or asks Radio264982_PlaylistManager to load or expand it. onStart binds
 * the audio service and registers local broadcast receivers, and onStop undoes both. When the
 * service connects, or a playlist broadcast arrives, the activity's playlist and the service's
 * playlist are reconciled, and a pending autoplay runs once. The playlist, audioService and the
 * autoplay flags are shared by the callbacks, the receivers and the menu handlers, and each of
 * them checks for null before use.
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

/**
 * The activity is its own click listener for the control buttons, and its own row-click and
 * row-context-menu listener for AudioListAdapter, so onClick, onItemClick, onCreateItemContextMenu
 * and onContextItemSelected all run on the UI thread against the same fields.
 */
public class Radio264982 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean radioEnabled = true;
    /**
     * One checker is shared by every instance, and isParentReachable asks it with the theme name
     * "material".
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * This is the list the screen shows and acts on. It stays null until it is built from
     * resources or arrives from the playlist manager. onServiceConnected may swap it for the
     * service's own copy when both hold the same tracks, so that the index and the state are
     * shared with playback.
     */
    private Playlist playlist;

    // ringtone types and permission request codes
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Codes 1 to 3 pick the ringtone kind. They are used as the runtime-permission request code
     * and are kept in pendingRequestCode while a permission dialog is open.
     * onRequestPermissionsResult maps them back to the RINGTONE_TYPE values 1, 2 and 4.
     */
    private static final int ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * This is the activity-result code for the system write-settings screen. onActivityResult
     * matches it and rechecks the permission, because that screen returns no grant result.
     */
    private static final int ASK_FOR_WRITE_SETTINGS_PERMISSION = 50;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are the managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills or starts it every time it is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    // context menu groups
    private static final int SUBMENU_SET_RINGTONE = 1;
    /**
     * These are context menu group ids. onCreateItemContextMenu adds each entry with the action as
     * its group and the list position as its item id, and onContextItemSelected switches on the
     * group and reads the position back from the item id.
     */
    private static final int SUBMENU_SET_RINGTONE_NOTIFICATION = 2;
    private static final int SUBMENU_SET_RINGTONE_ALARM = 3;
    private static final int SUBMENU_SHARE = 4;
    private static final int SUBMENU_SHOW_TRACK_INFO = 6;
    private static final int SUBMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int SUBMENU_CACHE = 12;
    private static final int SUBMENU_CANCEL_DOWNLOAD = 13;
    private static final int SUBMENU_PLAY = 14;
    private static final int SUBMENU_PLAY_CACHED = 15;
    private static final int SUBMENU_PAUSE = 16;
    private static final int SUBMENU_STOP = 17;
    private static final int SUBMENU_DISMISS_PLAYBACK = 18;
    private static final int SUBMENU_UNCACHE = 19;

    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which becomes the background of
     * the music controls bar.
     */
    private int accentColor;
    /**
     * Holds the tint used for the icons and texts in the controls bar. It keeps this starting
     * value until applyToolbarColor finds a theme text color or receives a swatch content color.
     */
    private int themeColor = -536870913;
    private int toolbarColor = -536870913;

    // instance state keys
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * The first fully visible row is kept in the activity's own preferences, not in the Bundle.
     * savePlaybackState writes it and refreshPlaylistList scrolls back to it, so the position
     * survives a full restart of the app.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * These two keys go to the shared file returned by getPrefs. getPlaylistMode reads the shuffle
     * value back, so the mode the user picks applies when a playlist is next built.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // configuration
    private boolean ringtoneAllowed = false;
    /**
     * Along with ringtoneAllowed above, these flags decide which entries onCreateItemContextMenu
     * offers. onContextItemSelected checks the same flag again before it acts.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Set when the refresh spinner should spin but the options menu does not exist yet.
     * onCreateOptionsMenu then starts the spinner. The flag is saved in the Bundle so a rotation
     * during a playlist expansion keeps the spinner going.
     */
    private boolean startProgressWhenReady;

    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistList first has both a playlist and a service consumes
     * it and clears it, so track 0 starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays can be expanded. Playlists then go through the playlist
     * manager service, are saved in onStop, and are reread in onRestart instead of being built
     * inline.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists turn
     * it on.
     */
    private boolean needRefreshAction;

    // aux data
    private View trackInfoView;
    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item. updateRefreshAction and
     * hideRefreshAction expand or collapse its action view through this reference.
     */
    private MenuItem refreshItem;

    /**
     * Receivers are registered with this in-process broadcaster in onStart and removed in onStop,
     * so the screen hears service and playlist broadcasts only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the uri of the last live stream whose status fetch came back empty. isNewHtml compares
     * against it so that the same stream is not fetched again. It is saved in the Bundle, and it
     * is volatile so that a write from the listener is seen by every thread.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader pendingLoader;
    /**
     * The item whose track info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
     * that onPrepareDialog knows what to fetch, and it is saved as a Parcelable so a restart can
     * resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when its result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * A single Toast is reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    // track info dialog contents
    int trackInfoScrollY;
    /**
     * These are the track info dialog texts. fillTrackInfo or the TrackInfoListener fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so a rotation redraws the
     * same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Activity state
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is meant to be visible. The OK and cancel listeners clear
     * it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The station index given to StationNames.getName when the share text would otherwise be
     * empty.
     */
    int fallbackStationIndex = -1;
    /**
     * The last text shown in the title view. It is saved and restored, and the receiver compares
     * it with the no_track string to decide whether a stopped state clears the title.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * A value of -1 means no ringtone action is waiting. These fields carry the action code and
     * the row across the write-settings screen and the storage permission dialog, and every path
     * resets both when it finishes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * onStart overwrites this with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // My Service/Receiver
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Stays null while unregistered. onStart creates and registers a receiver only when this is
     * null, and onStop sets it back, so one receiver is registered per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, and
     * refreshPlaybackUi sets the title only when it is null, so a new track always gets its title
     * redrawn.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    // blinking
    private boolean blinkVisible = false;
    /**
     * The timer runs this runnable repeatedly. Each run shows or hides the time view and flips
     * blinkVisible. Starting from false, the first tick makes the view INVISIBLE and sets the flag
     * to true, and the next tick shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // service connections
    private boolean serviceBound = false;
    private boolean serviceBinding = false; // true if we are binding but have not finished yet
    private boolean cacheServiceBound;

    /**
     * Receives the bound AudioService. It reconciles the activity's playlist with the service's
     * playlist and then runs any pending autoplay once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service. The steps below check audioService for
            // null before they use it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            // refreshPlaybackUi returns early unless the service is playing this playlist, so a
            // service busy with another list leaves the buttons alone.
            refreshPlaybackUi();

            // if it's paused, don't blink
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // There are three cases. A non-empty service list with the same tracks is adopted.
                // A non-empty but different list is left playing. A missing or empty list is
                // replaced by ours, so the play button then acts on this screen's tracks.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // the service already plays our list, so use its copy
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoSyncEnabled());
                        isAutoSyncEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter must point at the adopted list too, otherwise row
                            // highlighting would follow the old object's index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoSyncEnabled());
                }

                isAutoSyncEnabled();

                // An explicit "AutoPlayTrack" index from the launch intent wins over
                // autoPlayPending. Both are cleared so a later reconnect does not restart
                // playback. refreshPlaylistList consumes the same flags, so whichever runs first
                // with both a playlist and a service does the autoplay. As there, it plays only
                // when the service is stopped or paused on another list.
                boolean playlistOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, an AutoPlayTrack of 2 with the service stopped plays row 2. With
                // the service paused on this same list, nothing plays and the pause is kept.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending check below, which has already been
                    // cleared, so an explicit track never also starts row 0.
                    return;
                }

                if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, this selects the cache data file and asks for this screen's own cache file to be
     * loaded, using the fixed names shown.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264982_cache.dat");
            isAutoSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The pending loader belongs to the cache service that just went away, so it is
            // dropped with it.
            pendingLoader = null;
            isAutoSyncEnabled();
        }
    };

    /**
     * Taken from the "AutoPlayTrack" intent extra on a fresh start only, so a rotation does not
     * restart playback. A value of -1 means nothing to play.
     */
    private int autoPlayTrack = -1;

    // Handler and related stuff
    private final Handler uiHandler = new Handler();
    /**
     * Polls the playback position once per second. It reschedules itself only while the service
     * reports isPlaying, so a pause or stop ends the loop, and onStop removes any pending run. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();

                    if (position == -1)
                    {
                        setCurrentTimeText("0:00");
                    }
                    else
                    {
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    //     Inner Classes
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoSyncEnabled();
        }
    }

    /**
     * Turns playback broadcasts from AudioService into UI changes. Every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Without this check, state changes from a different playlist on the same service
            // would flip this screen's buttons and title.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The extra must hold an exact PlaybackState name, because Enum.valueOf throws on
                // null or on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // While preparing, the pause button shows and the time blinks at "0:00" until
                    // playback actually starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }

                    break;

                    // A stop resets the time and the bar, shows the play button, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:

                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // clear the title when we stop
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // refreshPlaybackUi restarts the one-second position polling that ended when
                    // the previous playback stopped.
                    case Playing:

                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();

                        break;

                    // stopBlinking halts the timer, and the time view keeps whatever visibility
                    // the last tick left it with.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        break;

                    default:
                    {
                    }
                }

                // Every state change redraws the rows so that per-row play state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else
                {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A real text that arrives while
                // playback is stopped is blanked, unless the title already reads no_track, so that
                // stale titles do not reappear after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // clear it if background playback is stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from Radio264982_PlaylistManager: a loaded or expanded list replaces the
     * screen's list, a missing saved list triggers expansion from resources, and errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean onBoundServicePlaylist = false;

                // figure out whether the playlists are the same even if the service has no playlist
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    onBoundServicePlaylist = true;
                }

                // The modes are read from the outgoing playlist before the swap, so the user's
                // repeat and shuffle choices carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager shares the list through a static. A null result leaves the screen as
                // it was.
                Playlist newPlaylist = Radio264982_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistList();
                    // The loaded list is written back through the manager right away, with the
                    // carried-over modes.
                    savePlaylist();

                    // only if we loaded a new list do we replace the one in the service
                    if (onBoundServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // if it's paused, don't blink
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                    }

                    isAutoSyncEnabled();
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved playlist, so expand it from the resources
                reloadPlaylistFromResources();
            }
            else if ("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This branch mirrors PLAYLIST_LOADED but does not save, because the expand
                // request already asks for a save after expanding. It also skips the playback UI
                // refresh.
                boolean onBoundServicePlaylist = false;

                // figure out whether the playlists are the same even if the service has no playlist
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    onBoundServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio264982_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistList();

                    // only if we loaded a new list do we replace the one in the service
                    if (onBoundServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoSyncEnabled();
                }

                // if we're showing the loading indicator, stop it
                hideRefreshAction();
            }
            else if ("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must hold an exact PlaylistStatus name. Only an expansion
                    // error matters to the UI, since it ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:

                            // if we're showing the loading indicator, stop it
                            hideRefreshAction();
                            break;

                        default:
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles each track's cache record with file existence, the network
     * state and what the service is playing. It returns whether anything changed, and
     * onPostExecute redraws the list on the UI thread only when something did.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264982 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if (activityPlaylist != null && activity.audioCacheService != null)
            {
                // Cached flags are kept only while isWifi is true and the file exists. Queued
                // items are resubmitted only while downloads are allowed.
                boolean streamingAllowed = NetworkState.isWifi();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean playlistOnService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentItem is only used together with playlistOnService below, so the
                    // empty item compared off-service does not change any outcome.
                    AudioItem currentTrack = (playlistOnService ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop checks isCancelled on every item, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        String itemFrom = track.uri;
                        boolean isCurrentItem = track.isSameAs(currentTrack);

                        if (activity.audioCacheService.isAvailable(itemFrom))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                            // For example, a cached item whose file was deleted, or any cached
                            // item while isWifi is false, is unmarked, and the pass reports a
                            // change.
                            if (cacheItem.cached)
                            {
                                if (!streamingAllowed || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.markCached(itemFrom, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (streamingAllowed && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.markCached(itemFrom, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // The state is read from the record fetched above, not from the
                            // service again.
                            CacheItem.CacheState curCstat = cacheItem.state;
                            if (downloadingAllowed && curCstat == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            }
                            else if (curCstat == CacheItem.CacheState.PLAYING ||
                                     curCstat == CacheItem.CacheState.STREAMING)
                            {
                                if (!playlistOnService || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        } // isAvailable()

                        // update the status of the current item while it is playing or paused
                        if (playlistOnService && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }

                            cacheChanged = true;
                        } // playlistOnService
                    } // for
                } // audioService != null
                else
                {
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        String itemFrom = track.uri;
                        if (activity.audioCacheService.isAvailable(itemFrom))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemFrom);
                            if (cacheItem.cached)
                            {
                                if (streamingAllowed && activity.isCachedFile(cacheItem.fileName))
                                {
                                    // An item that is still valid needs no change, so it skips the
                                    // cacheChanged flag below.
                                    continue;
                                }
                                activity.audioCacheService.markCached(itemFrom, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (streamingAllowed && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.audioCacheService.markCached(itemFrom, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemFrom, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            cacheChanged = true;
                        }
                    } // for
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The raw AsyncTask passes an Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // AsyncTask runs onPostExecute on the UI thread, so the adapter can be told to redraw
            // directly.
            boolean update = ((Boolean)result).booleanValue();

            if (!isCancelled() && update)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The cache pass is cancelled and dropped in onStop.
     */
    private Radio264982.CacheSyncTask cacheTask;

    /**
     * Plays the tapped row and logs a play event. A negative position is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264982");
    }

    /**
     * Builds the row menu. Each entry uses an action group and the row position as its item id, so
     * onContextItemSelected recovers both. Entries are added only for a valid index, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(SUBMENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // if it's a phone add ringtone
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(SUBMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(SUBMENU_SET_RINGTONE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(SUBMENU_SET_RINGTONE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SUBMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264982_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the theme name "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The write-settings screen reports no grant, so canWriteSettings is asked again. When it is
     * now allowed, the saved action continues to the storage permission step. Otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ASK_FOR_WRITE_SETTINGS_PERMISSION)
        {
            // no result is provided, we just have to recheck
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the mode indicators. Transport actions go to the service as
     * intents, while previous and next only move this list's selection when the service is on
     * another list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:

                // The service gets this playlist first, so the TRACK_INDEX extra, which is the
                // current index or 0 without a playlist, refers to these tracks.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264982");
                }
                break;

            case R.id.pause:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:

                // When the service is on this list, it changes track itself. Otherwise only this
                // list's current index moves and the rows are redrawn, with no playback started.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                else
                {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:

                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:

                // Shuffle toggles between two modes, while repeat below cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change is persisted and toasted by its setter.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row entries carry their position, which is at least 0, as the item id. Menu items with
        // the id -1 go straight to the superclass.
        if (item.getItemId() != -1)
        {
            // The user clicked an item in a list.

            int position = item.getItemId();

            switch (item.getGroupId())
            {
                // This only records the item and opens the progress dialog. onPrepareDialog starts
                // the actual fetch.
                case SUBMENU_SHOW_TRACK_INFO:

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case SUBMENU_SET_RINGTONE:

                    // On API 23 and later, writing a ringtone first needs the write-settings
                    // permission. When it is missing, the request dialog stores the action and the
                    // row, and onActivityResult resumes the flow.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                    }
                    break;

                case SUBMENU_SET_RINGTONE_NOTIFICATION:

                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                    }
                    break;

                case SUBMENU_SET_RINGTONE_ALARM:

                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                    }
                    break;

                // Builds share text from the row's title, album, artist, year and uri. A missing
                // playlist or item shows an error toast and no share sheet.
                case SUBMENU_SHARE:

                    if (shareAllowed)
                    {
                        int errorString = 0;
                        String text;

                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                text = buildNowPlayingText(track);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackStationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                errorString = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorString = R.string.error_no_playlist;
                        }

                        if (errorString != 0)
                        {
                            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Builds a PLAY intent for this row, with the playlist id, the manager prefix, the
                // title and a pending load intent so the service can reload the saved playlist. It
                // wraps the intent in a PendingIntent and attaches it to the download request as
                // its autoplay intent. Live streams and non-downloadable items are skipped.
                case SUBMENU_DOWNLOAD_AND_PLAY:

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // load intent and the play intent do not match and replace each other.
                            int autoplayRequestId = RequestCodes.next();

                            Playlist streamingPlaylist = playlist;
                            String notificationTitle = track.title;

                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY");

                            playIntent.setClass(this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                            if (streamingPlaylist != null)
                            {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", streamingPlaylist.id);
                            }

                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264982_PlaylistManager.getActionPrefix());

                            if (notificationTitle != null && !notificationTitle.isEmpty())
                            {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", notificationTitle);
                            }

                            Intent autoplayLoadIntent = Radio264982_PlaylistManager.createLoadIntent(this, "Radio264982_playlist.json");

                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), autoplayLoadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestId, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent carrying the same uri and autoplay
                                // intent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(track.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // queue it and start it
                                    Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD");
                                    downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264982");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, again calling the cache service directly or
                // starting it by intent.
                case SUBMENU_CACHE:

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(track.uri);
                            }
                            else
                            {
                                // queue it and start it
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD");
                                downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case SUBMENU_CANCEL_DOWNLOAD:

                    // Cancelling requires a bound cache service. Without one the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case SUBMENU_PLAY:
                case SUBMENU_PLAY_CACHED:

                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264982");
                    break;

                case SUBMENU_PAUSE:

                    // Pause and stop act only when the service plays this list and the row is its
                    // current index. Autoplay is switched off first so that stopping does not
                    // advance to the next track.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case SUBMENU_STOP:

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case SUBMENU_DISMISS_PLAYBACK:

                    if (audioService != null && playlist != null)
                    {
                        // On the current row, this stops playback and resets the saved progress.
                        // On any other row, it only resets the progress, which needs the cache
                        // service. The list redraws only when something was done.
                        boolean dismissed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            dismissed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            dismissed = true;
                        }

                        if (dismissed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case SUBMENU_UNCACHE:

                    // Deletes the row's cached file through the bound service, or through a DELETE
                    // intent that starts it.
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(track.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE");
                                deleteIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:

                    // If it isn't one of our items, then let the superclass do its thing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and spinner state, decides on autoplay,
     * then either builds the playlist inline from resources or hands loading to the playlist
     * manager. The order matters, because refreshPlaylistList below relies on recyclerView and
     * layoutManager already existing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264982_activity_title);

        // The controls layout is inflated into the stub. The stub is hidden when inflation gives
        // no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID); // we don't need it, so don't assign an ID
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true if the track info was being shown or fetched before the restart
        boolean restoringTrackInfo;

        // A saved pending item means a fetch was running, so it counts as restoring the track info
        // even when the dialog was not yet shown.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            restoringTrackInfo = false;
        }

        boolean cameFromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // The explicit track is read only on a fresh start, so a configuration change does not
            // play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto play only on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null && cameFromNotification == false);

        // If the manager is already loading, no second request is sent. The flags are recomputed
        // only on a fresh start, and the spinner shows only while an expansion runs.
        boolean loading = Radio264982_PlaylistManager.isLoading(this);

        if (!loading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264982_track_types, R.array.Radio264982_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, in the normal case. It is 0 when a
                // track info dialog was showing or being fetched before the restart.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L));
            }
            else
            {
                // A non-expandable list is built synchronously. Its id is the activity's class
                // name, the same id that reloadPlaylistFromResources gives, and it uses the saved
                // shuffle mode with repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264982/radio_playlist_1041433_437239_264982";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Radio264982_track_files,
                        R.array.Radio264982_track_titles,
                        R.array.Radio264982_track_descriptions,
                        R.array.Radio264982_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264982_track_types, R.array.Radio264982_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio264982_PlaylistManager.isExpanding(this))
            {
                // show the loading indicator
                updateRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // A value of -1 tints the controls with the toolbar theme's text color until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. That is why the
     * progress dialog is removed after each fetch, so the next show starts a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets the item. It acts only when a
                // task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the toolbar. The refresh item is kept only for expandable
        // playlists, and a spin requested before the menu existed starts here.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stopped at destroy, not stop: onServiceConnected does not start blinking again.
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position and player state are saved first, then the playlist is expanded
            // from resources again, which also shows the spinner.
            case R.id.refresh:

                savePlaybackState();
                reloadPlaylistFromResources();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264982");
                handled = true;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:

                String text = "";

                // With a loaded track, the text is the now-playing title plus the uri when the
                // item is remote. Without one, it comes from this list's current row. An empty
                // result falls back to the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackStationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the saved fields. Each of artist, album, year, stream status and
     * description shows its heading, line and text only when it is non-empty. For the progress
     * dialog, it starts the fetch that fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headerView;
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout. Before layout the
                                // content has no height, and scrollTo would clamp to 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:

                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    boolean isStream = item.type.isLiveStream();

                    if (isStream)
                    {
                        // fetch the stream status unless this stream failed last time
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public final void onStreamInfo(StreamInfo info)
                                {
                                    // The empty result is compared by identity, so only the shared
                                    // empty instance or null marks the stream as bad.
                                    if (info == null || info == StreamInfo.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code)
                                {
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // no valid info, so the info is empty
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo info)
                            {
                                // The listener removes the progress dialog, copies album, artist
                                // and year from the info and title and description from the item,
                                // then opens the info dialog, or shows a failure toast when info
                                // is null.
                                removeDialog(DIALOG_PROGRESS);

                                if (info != null)
                                {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                                else
                                {
                                    Toast.makeText(Radio264982.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                                }

                                pendingItem = null;
                                pendingTask = null;
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                // Asset uris are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A playlist that is still loading counts as having no folder.
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                // The failure is posted because onPrepareDialog runs inside
                                // showDialog. The post removes the dialog after that show has
                                // finished.
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Radio264982.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item, for example after a restart that restored the dialog without a
                    // saved item, ends in the same posted failure.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Radio264982.this, R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A granted result finishes the ringtone action for the saved row. Denied, cancelled or
        // unknown codes just clear the pending state below.
        switch (requestCode)
        {
            case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked. An EXPANDED status expands again, and a SAVED
        // status reloads the saved file if it is at most one day old.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio264982_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while the dialog shows, so a
     * closed dialog does not save a position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // We save the scroll position for the dialog if it is there
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with a START intent. BIND_AUTO_CREATE creates the service if needed,
     * and the bound and binding flags keep a second bind from starting. Then it registers the
     * three receivers. refreshPlaybackUi does nothing until the service is connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, unregisters the receivers, removes queued position polls and drops the cached view
     * references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio264982_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        if (seekBar != null)
        {
            // The polling runnable is removed from both views, because it may have been posted on
            // either one.
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        // hide the spinner if we're stopping
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged, but the content color still
     * retints the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int contentColor)
    {
        // -1 means no swatch color was found
        if (vibrantColor != -1)
        {
            accentColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // don't pause
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    //     Access for Service
    ///////////////////////////////////////////////////////////////////////////

    private SeekBar seekBar;

    /**
     * Builds the share text. For example, title "Song", no album, artist "A" and year "1999" give
     * "Song (A, 1999)". A remote item appends a space and its uri, a missing title uses the uri
     * alone, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                nowPlaying = title;

                if (item.isRemote())
                {
                    String itemUri = item.uri;
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += itemUri;
                }
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the action and row, then either asks for storage permission, after a rationale
     * dialog when the system wants one, or runs the ringtone action at once and clears the pending
     * state.
     */
    private void ensureStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int button)
                    {
                        switch(button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(
                                    Radio264982.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;

                            // The default label sits before BUTTON_NEGATIVE, so any button other
                            // than OK also drops the pending action.
                            default:

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        }
        else
        {
            // beyond this point, we won't be pending
            switch (requestCode)
            {
                case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_RINGTONE:

                    setRingtoneFromItem(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_NOTIFICATION:

                    setRingtoneFromItem(position, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case ASK_FOR_WRITE_STORAGE_PERMISSION_FOR_ALARM:

                    setRingtoneFromItem(position, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list no older than maxAge. The
     * answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.action.LOAD", null, this, Radio264982_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264982_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to uiHandler so it runs on the
     * UI thread whatever thread called the listener.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, info);

                    // Let the created dialog get this
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this list and on the service's list, and stores its name with a synchronous
     * commit so getPlaylistMode reads it back right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, newShuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Repeat goes through the service's setter, while shuffle above is written into the service's
     * playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //     Utility Methods
    ///////////////////////////////////////////////////////////////////////////

    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // For example, item title "Station" and song title "Tune" give "Station", two line
        // separators, then "Tune". The status block lists online state, listeners, peak, maximum
        // and bitrate on five lines. Artist, album and year are cleared, because streams only fill
        // the title and status.
        String shoutcastText;

        if (info != null && info != StreamInfo.empty())
        {
            String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                           getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                           getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                           getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                           getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both OK and Cancel. Callers switch on the button id.
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();

        dlg.show();
    }

    /**
     * The pause button replaces the play button only when playing is true and the service is on
     * this list. For example, a playing state broadcast for another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean enabled = playing && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (enabled)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (enabled)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String info)
    {
        // A null uri is never treated as new, so no fetch starts for it.
        return info != null && !info.equals(lastBadHtml);
    }

    private boolean isCachedFile(String path)
    {
        // Resolves the cache file name through the cache service. The result is false while that
        // service is unbound.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the action, then offers to open the system write-settings screen for this package.
     * onActivityResult picks up from there with the ASK_FOR_WRITE_SETTINGS_PERMISSION code.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int button)
            {
                switch(button)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, ASK_FOR_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands the given playlist to the service. When the service already has a list, it returns
     * early if that list neither matches the activity's list nor holds the same tracks. Otherwise
     * it copies the service's current index and player state across first, so the new list shows
     * the track that is actually playing.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // the service has a playlist and it's not ours
                if (!servicePlaylist.matches(this.playlist))
                {
                    // it's not ours, and it's not the one we matched
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // the songs are the same, so the index can be reused
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the item being played.
                    // Otherwise the playing item is searched in the new list by item, then by uri,
                    // and -1 leaves the index unchanged.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file shared under this key, kept apart from the per-activity preferences used by
        // savePlaybackState.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message)
    {
        // Empty or null messages are skipped, and the one Toast is created lazily on first use.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the tint: the toolbar theme's text color when given -1, else the swatch content color.
     * It derives toolbarColor as the theme's accent for that tint and tints the play, pause and
     * stop icons and the title and time texts. Without a toolbar theme and with -1, the previous
     * tint stays.
     */
    private void applyToolbarColor(int contentColor)
    {
        // -1 means: take the text color of the toolbar theme
        if (contentColor == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                themeColor = contentColor;
            }
        }
        else
        {
            themeColor = contentColor;
        }

        toolbarColor = themeColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //     Helper / Convenience Methods
    ///////////////////////////////////////////////////////////////////////////

    private void setRingtoneFromItem(int itemIndex, int type)
    {
        // Checks in order that storage is mounted, a playlist exists, the index is valid, the item
        // is not a live stream, and, for phone ringtones, that the device has telephony. It then
        // sends the item, folder and type to SetRingtoneService, and each failure shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony())
                    {
                        if (type == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily, so calls made before the controls exist do nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking()
    {
        // Blinking starts only when the time view has already been found, and it starts from a
        // visible view.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
    }

    private void resetProgress()
    {
        // Looks up the seek bar lazily. Without one, only the time text resets to "0:00".
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private String getRingtoneTypeName(int type)
    {
        int textid;

        // Only the three RINGTONE_TYPE values map to names. Any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RINGTONE_TYPE_ALARM:

                textid = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_NOTIFICATION:

                textid = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_RINGTONE:

                textid = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textid);
    }

    private static String getAnalyticsEvent()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Falls back to OFF when there is no playlist or its mode is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static boolean isAutoSyncEnabled()
    {
        // These return fixed answers: auto sync and the seek bar are off, and the time display and
        // now-playing text are on.
        return false;
    }

    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //     Implementation
    ///////////////////////////////////////////////////////////////////////////

    private void reloadPlaylistFromResources()
    {
        // Gives the manager a list shell with the path, id and modes, then asks it to expand the
        // four resource arrays into that list and save the result to the JSON file. The answer
        // comes back as PLAYLIST_EXPANDED, and the spinner shows meanwhile.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264982_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264982/radio_playlist_1041433_437239_264982";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264982_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264982_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264982_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264982_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264982_track_types);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264982_playlist.json");

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    private void refreshPlaylistList()
    {
        // Attaches an adapter on first use or points the existing one at the current list, then
        // scrolls to the saved top row. With a service bound, it consumes the autoplay flags the
        // same way onServiceConnected does.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264982));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int topIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // For example, with autoPlayTrack 3 and the service stopped, row 3 plays, and
            // autoPlayPending is cleared as well so row 0 does not follow.
            if (autoPlayTrack >= 0)
            {
                boolean playlistOnService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistOnService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, it returns before clearing the flag, which is already
                // false.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The saved preference wins, then this list's mode, then the service's, then SEQUENTIAL. A
        // stored name that is not a ShuffleMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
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

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, the result is -1, which is stored as 0 so the restore
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves this list's index, takes the item from the adapter, and asks the service to play it
     * with the service's autoplay switched off. Nothing is sent without an adapter item or a
     * service. When not yet bound, the same intent is used to bind.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());

                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi write the new track's title.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // if we're already bound, then we can refresh the UI immediately
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when no view exists yet, so onSaveInstanceState keeps it.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when the service's list holds the same tracks as this screen's list. Most UI
        // updates depend on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean writable = true;

        // Before API 23 there is no separate write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writable = Settings.System.canWrite(this);
        }

        return writable;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is returned, the device is treated as a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshAction()
    {
        // When the menu item exists, it spins now. Otherwise the request is remembered for
        // onCreateOptionsMenu.
        boolean shouldStart = true;

        MenuItem item = refreshItem;
        if (item != null)
        {
            shouldStart = false;
            MenuItemCompat.expandActionView(item);
        }

        startProgressWhenReady = shouldStart;
    }

    private void hideRefreshAction()
    {
        MenuItem item = refreshItem;
        if (item != null)
        {
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this list. It updates the title if the view was reset,
     * the time ("0:00" for position -1 or no track) and the buttons, and restarts polling while
     * playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService == null || !isPlaybackActive())
        {
            return;
        }

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTrackTime = audioService.getPosition();
            if (currentTrackTime == -1)
            {
                setCurrentTimeText("0:00");
            }
            else
            {
                setCurrentTimeText(TimeFormatter.format(currentTrackTime));
            }

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // The old callback is removed first, so repeated refreshes keep a single
                // one-second loop instead of stacking several.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist()
    {
        // The intent carries only the file name, so the list reaches the manager through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264982.PlaylistManager.action.SAVE", null, this, Radio264982_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264982_playlist.json");
        Radio264982_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
}
