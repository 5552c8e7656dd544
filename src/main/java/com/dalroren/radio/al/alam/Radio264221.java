/*
 * Runs the screen for one radio playlist: it shows the playlist in a RecyclerView and drives
 * playback by sending start intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by a playlist manager
 * service that reports back through local broadcasts. Inner receivers handle the player and
 * playlist broadcasts and rewrite the shared playlist, title, time and button state. onStart binds
 * the service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Context menus lead to track info dialogs, sharing, downloads and a permission flow for
 * setting ringtones.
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
 * The activity is the click listener for the player buttons and both the item and context-menu
 * listener for the playlist rows. refreshPlaylistAdapter passes it to the AudioListAdapter in
 * those roles.
 */
public class Radio264221 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * File name the playlist manager loads, saves and expands into. The same name also goes into
     * the reload intent attached to download-and-play.
     */
    public static final String PLAYLIST_FILENAME = "Radio264221_playlist.json";
    /**
     * Ringtone type codes sent to SetRingtoneService and mapped by getRingtoneTypeName. They are
     * not the same as the menu groups and permission request codes 1, 2 and 3: code 3 is
     * translated to ALARM, which is 4, so the two sets must not be mixed.
     */
    public static final int RINGTONE = 1;
    public static final int NOTIFICATION = 2;
    public static final int ALARM = 4;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. They are distinct from each other but share a value with NOTIFICATION, which
     * is harmless because the two are never compared.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it, and it is
     * kept apart from the permission request codes 1 to 3, which onRequestPermissionsResult
     * handles.
     */
    public static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Path given to every PlaylistExpander here, both when the static playlist is built in
     * onCreate and when expandPlaylist asks the manager to expand.
     */
    private static final String STATION_URL = "Radio264221/radio_playlist_1041433_437239_264221";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must stay
     * identical on both sides, or the value silently comes back as null, false or 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean customWindowColorEnabled = true;
    /**
     * Used only by isParentReachable to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int stationIndex = -1;
    /**
     * Hold a ringtone request while a permission dialog or the settings screen is open. Their
     * value is -1 when nothing is pending. Every end of the flow resets both: grant, denial,
     * cancel or completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    private int swatchColor; // color for custom window theme
    private String statusText; // current track title (for save-instance-state)
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState, reset
     * to 0 for a new dialog, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled either by setTrackInfo for streams or by the
     * TrackInfoListener for other tracks. These fields are saved in the instance state so a
     * recreated activity can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item. onSaveInstanceState parcels it, so
     * after recreation onCreate sees a fetch in progress and onPrepareDialog starts it again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener cancels it, and so does
     * onDestroy, so no callback shows a dialog on a finished activity.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info request failed with one of the two error codes in the stream
     * listener. isNewHtml compares against it so that URL is not queried again, and it survives
     * recreation through the saved state.
     */
    volatile String lastBad7Html;
    private MenuItem refreshMenuItem; // refresh, null if disabled
    private boolean startProgressWhenActionReady; // true if refresh action is marked as progress
    private boolean needRefreshAction; // true if refresh action should be enabled
    /**
     * True while the track info dialog is up. OK and cancel clear it, onPrepareDialog fills the
     * views only when it is set, and a restored true value makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. The service connection, the playlist receiver and onCreate
     * replace it, and on connect it may become the very object the service holds.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeText; // current track time
    private TextView trackTitleText; // current track title
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls. applyToolbarTheme overwrites it with the given tint or with
     * the toolbar theme's text color; if neither is available it keeps this starting value.
     */
    private int controlColor = -536870913;
    private int toolbarTintColor = -536870913; // tint color for custom theme (default to none)
    private boolean serviceBound = false;
    private boolean bindingService = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blink timer tick, which alternates the time text between visible and
     * invisible.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so that showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation. It
     * is -1 when there is none, and it is consumed once by whichever of onServiceConnected or
     * refreshPlaylistAdapter runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Chooses between the manager-driven load/expand path and a static playlist. It also enables
     * the refresh action, gates saving in onStop and the refresh check in onRestart, and is kept
     * across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once the playlist and service are both ready.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    /**
     * On connect, takes the service from the binder, syncs the UI and hands the playlist over. An
     * empty service gets this playlist. If the service already holds the same playlist, the
     * activity adopts the service's object so index and state come from the player. Any other
     * non-empty playlist in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference can yield null, so every use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Set up display
            syncPlayerUi();
            // onStop stopped the blink timer, so it is restarted here if the service comes back
            // paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Load playlist into player
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Installing the playlist with autoplay off leaves the service idle until a
                    // play request arrives.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object.
                        // Index changes made through either one are then visible to both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over playing the first track.
                // Both flags are cleared so autoplay happens once per launch. Autoplay never
                // interrupts playback: it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else {
                    if (autoPlayFirstTrack) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect, records the cache service, selects its shared cache file and asks it to load
     * this screen's cache data. On disconnect it drops the bound flag and the track info loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Makes the time text blink. It is started when playback pauses on this playlist, and every
     * path that stops it also sets the text back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeText != null) {
                // The visibility is applied before the flag flips. The flag starts false, so the
                // first tick hides the text and the next one shows it.
                timeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Reads the position from the service and updates the seek bar and time, then reposts itself
     * every 1000 ms while the service is playing. Once playback stops, the chain ends by itself.
     * onStop removes any pending run from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The time then shows 0:00 instead of
                // a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // -1 is passed unchanged, and ProgressBar clamps it to 0.
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The loop is posted on whichever view exists. onStop removes the callback
                    // from both the seek bar and the time text for that reason.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Used when write-settings access is missing. It saves the request and opens the confirm
     * dialog; the flow then resumes in onActivityResult, which replays setRingtoneWithPermission
     * with the saved values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Save type and position so we can play once permission is available
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        showPermissionDialogPlaceholder();
    }

    /**
     * Checks permission status, showing a permission request dialog to user if necessary.
     * <p>
     * After permission request completes, flow returns to onRequestPermissionsResult which
     * sets the ringtone with the saved position.
     *
     * @param ringtoneType Request type: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param position     Track position in playlist.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        // Save type and position so we can play once permission is available
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        // Second stage of the flow: external storage write access. When a rationale is due, a
        // confirm dialog comes first. The request code is the ringtone type 1 to 3, and
        // onRequestPermissionsResult switches on it to pick the sound type.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK clears the pending request, so a later
                                // callback has nothing to replay.
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(position, RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so only M and
        // later need Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Initiates permission request flow to get the WRITE_SETTINGS permission.
     * The flow continues in onActivityResult.
     */
    private void showPermissionDialogPlaceholder() {
        // Explains the need for write-settings access. On OK it opens the system screen for this
        // package with request code 50, and onActivityResult continues from there. Cancel, back or
        // any other button drops the pending request.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI makes the settings screen open directly on this app's
                        // own entry.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.dalroren.radio.al.alam")
                        );
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    // Shows a message with OK and Cancel buttons that both report to the same listener
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Pressing back or tapping outside cancels the dialog. That reaches cancelListener instead
        // of the click listener, which is why callers clear their pending state in both.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Registered in onStart and unregistered in onStop, for the result and error actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates. Every action, position and title changes included,
     * is ignored unless the service holds this activity's playlist, so playback started from
     * another screen leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry an exact PlaybackState name; valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing: shows the new track's title and the pause button, stops any
                        // blinking and resets the seek bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // The no_track text is kept. Any other title is blanked so the stopped
                        // player does not show the last track's name.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing: syncPlayerUi restarts the one-second progress loop, and the
                        // time stops blinking.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null)) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws the rows so each track's state indicator follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position in the service's time units, 0 when the extra is missing. It
                    // is formatted by TimeFormatter like the polled position.
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If the title currently reads no_track, the new text is shown even when
                    // stopped. Any other current title, including the blank left by a stop, stays
                    // blank. For example, after Stopped blanks the title, a later title broadcast
                    // keeps it empty.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title blank while playback is stopped
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot. An intent with no message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist, goes to the player and the list, and the refresh spinner stops after
     * expansion or a failed expansion. A failed load leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one that isSamePlaylist as the old one; only then is the
                // service given the new playlist below.
                boolean reassignPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded and expanded playlists keep the current repeat mode and get the shuffle
                // mode from getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager hands results over through a static getter. The new playlist keeps
                // the current repeat mode (OFF if none) and takes its shuffle mode from
                // getPlaylistShuffleMode.
                Playlist loadedPlaylist = Radio264221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point the field playlist is already loadedPlaylist, which
                    // updateServicePlaylist relies on when it compares against the field.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Only a loaded playlist is saved here. The expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title and time for the new object and restarts blinking if the
                    // service is paused on it.
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No local copy of playlist, so expand it
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reassignPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio264221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh spinner always
                // stops after an expansion result.
                stopRefreshProgress();
            } else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be an exact PlaylistStatus name. Only an expansion
                    // error needs action, because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the player, keeping its current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Passes newPlaylist to the service. When the service's playlist does not match the
        // activity's but is the same playlist, the current track is carried over, for example a
        // track at index 3 of the old list found at index 5 of the new one. A different playlist
        // in the service makes it return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // At both call sites the field playlist already equals newPlaylist. When the
                // service's playlist matches it, the index conversion is skipped and only the
                // state and the playlist are handed over.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Convert current track index from old to new list
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The old index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the item is searched in the new list, first by
                    // identity and then by uri. If neither is found, the result is -1, which fails
                    // isValidIndex, and the new list keeps its own index.
                    if (currentTrack == -1 || !AudioItem
                            .areSame(currentPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            // Fall back to a match by uri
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
                // The service's playback state goes into the new playlist even when no index was
                // converted.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all, so a first playlist is always
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file present at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that makes the cache records agree with the files on disk
     * and with the player's state. activity must be set before execute. The result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        Radio264221 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Synchronize the cache
            Playlist currentPlaylist = activity.playlist;
            boolean viewNeedsRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files count as readable only on Wi-Fi here. Off Wi-Fi every cached flag
                // is cleared and every DOWNLOADED item is set back to NONE.
                boolean cacheReadable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentIsThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentIsThisPlaylist is false. The
                    // current-track marking below is then skipped, whatever isSameAs returns for
                    // the empty item.
                    AudioItem currentItem = (currentIsThisPlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the pass
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Ignore invalid / blank items
                            continue;
                        }

                        String cacheItem = item.uri;
                        boolean isItemCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isAvailable(cacheItem)) {
                            CacheItem cacheData = activity.audioCacheService.getItem(cacheItem);
                            if (cacheData.cached) {
                                // Correct the flag if the cached file no longer exists
                                if (!(cacheReadable && activity.isCachedFileAvailable(cacheData.fileName))) {
                                    activity.audioCacheService.markCached(cacheItem, false);
                                    viewNeedsRefresh = true;
                                }
                            } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet flagged is promoted to cached if its
                                // file is readable, or reset to NONE otherwise. Either way the row
                                // changes.
                                if (cacheReadable && activity.isCachedFileAvailable(cacheData.fileName)) {
                                    activity.audioCacheService.markCached(cacheItem, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.NONE);
                                }
                                viewNeedsRefresh = true;
                            }
                            CacheItem.CacheState cacheStatus = cacheData.state;

                            // Queued downloads are resumed only when downloading is allowed, and
                            // only for downloadable, non-live items.
                            if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!currentIsThisPlaylist || !isItemCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.STOPPED);
                                viewNeedsRefresh = true;
                            }
                        }

                        // Mark the playback state of the current track
                        if (currentIsThisPlaylist && isItemCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.PLAYING);
                                }
                                viewNeedsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.PAUSED);
                                viewNeedsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are fixed. Playback marks and queued
                    // downloads are left as they are.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Ignore invalid / blank items
                            continue;
                        }

                        String cacheItem = item.uri;
                        if (activity.audioCacheService.isAvailable(cacheItem)) {
                            CacheItem cacheData = activity.audioCacheService.getItem(cacheItem);
                            if (cacheData.cached) {
                                // Correct the flag if the cached file no longer exists
                                if (!(cacheReadable && activity.isCachedFileAvailable(cacheData.fileName))) {
                                    activity.audioCacheService.markCached(cacheItem, false);
                                    viewNeedsRefresh = true;
                                }
                            } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheReadable && activity.isCachedFileAvailable(cacheData.fileName)) {
                                    activity.audioCacheService.markCached(cacheItem, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheItem, CacheItem.CacheState.NONE);
                                }
                                viewNeedsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(viewNeedsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list redraws only if something changed and the task was not cancelled in the
            // meantime.
            if (!this.isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base activity does not apply the custom window color for this
        // screen.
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is set first so it can be saved even when the view is missing. The view field is
     * looked up lazily; onStop and playTrack set it to null, and syncPlayerUi treats null as the
     * cue to refresh the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * The pause button shows only while playing this playlist. Otherwise the play button shows, so
     * exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then stores its name under
     * REPEAT_MODE with a synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The mode goes on the activity's playlist and on whatever playlist the service holds, then
     * under PLAYLIST_MODE, which getPlaylistShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = getPlaylist(audioService);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds share text. For example, title Song, artist A, year 1999 and no album give "Song (A,
     * 1999)", and a remote item then gets a space and its uri appended. With no title the uri
     * alone is used. The result is always wrapped in the listening_to string, with an empty
     * message when nothing is known.
     */
    private String getListeningToText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                message = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and item are cleared right away, because this runs from the fetch callback. The
        // dialog change itself is posted to the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference. That object, or a null, leaves the stream
        // section blank and uses just the item title.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song. For example, Station and Tune give Station, a blank line, Tune.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so those sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String html) {
        // False for a null URL and for the URL that last failed, so that stream is shown with
        // empty info instead of being queried again.
        return html != null && !html.equals(lastBad7Html);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the request continues with the storage permission step; if not, it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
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
        // Dispatches the player buttons. Play, pause and stop need a connected service. Previous
        // and next go to the service when it plays this playlist, and otherwise only move the
        // local selection.
        final int vid = v.getId();

        // Using if-else instead of switch to be compatible with Android Library
        // projects, which cannot use resource ID's in switch statements
        if (vid == R.id.play) {
            if (audioService != null) {
                // The play button first makes the service use this playlist. It then starts the
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The action and class come from the service itself, so the intent reaches the
                // running service through startService.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics
                        .logEvent("Radio", "Play", "Radio264221");
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Use AudioService for prev and next if this activity's playlist
            // is being played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // With another playlist playing, only the local selection moves and the rows
                // redraw; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            // The toggle reads the saved preference first, through getPlaylistShuffleMode, so it
            // flips what was last chosen even if the playlist object differs.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                mode = playlist.repeatMode;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step. A missing mode counts as OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateItemContextMenu, and the group id
        // picks the action. Every handled group returns true even when its condition fails, so
        // only unknown groups reach super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and the progress dialog is shown. onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type runs only when enabled. With write-settings access it goes
                // straight to the storage permission step; without it, the settings screen comes
                // first and the request is replayed afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getListeningToText(selectedItem);
                            // A share text that came back empty falls back to the station name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                                    : text;
                            Intent intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intentShare);
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download and play: builds a PendingIntent that later starts this track in
            // AudioService with the playlist id, manager prefix, title and a nested reload intent.
            // It is handed to the cache service, or sent in a DOWNLOAD intent when that service is
            // not bound.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // intent and the load intent do not resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264221_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264221_PlaylistManager.loadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264221");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A plain download is queued directly on a bound cache service. Otherwise
                        // a DOWNLOAD intent with autoplay off is sent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the request is
                // consumed and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Play from the menu goes through playTrack, the same path as a row tap.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264221");
                return true;
            case 16:
                // Pause and stop act only on the track the service is currently on in this
                // playlist.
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
                // Resets a track's saved progress to 0. If it is the service's current track in
                // this playlist, playback is stopped first. The rows redraw when anything changed.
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
                // Delete cached file
                if (playlist != null) {
                    // Deletes through a bound cache service, or sends a DELETE intent when none is
                    // bound.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResId = R.string.Radio264221_activity_title;

        setToolbarTitle(titleResId);

        // Inflates the player controls into the stub. setInflatedId with NO_ID keeps the inflated
        // layout's own id, and the stub is hidden if inflation gave nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBad7Html = icicle.getString(STATE_LAST_BAD_7_HTML);
            // A parcelled item means a track info fetch was running. gettingTrackInfo then makes
            // the playlist load below use a max age of 0.
            trackInfoItem = (AudioItem) icicle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = icicle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean showingNotification = false;
        if (intent != null) {
            // The auto-play extras are read only on first creation, so a rotation does not start a
            // track again.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            showingNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification never starts track 0.
        autoPlayFirstTrack = (icicle == null && !showingNotification);

        // If the playlist manager has an active process or results, don't
        // expand or load here.
        if (!Radio264221_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file and shows the refresh action.
            // Results arrive later through PlaylistManagerReceiver.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264221_track_types,
                    R.array.Radio264221_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the usual max age of the saved playlist. It becomes 0
                // while a track info dialog is shown or being fetched.
                long maxAgeMilliSecs = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A static playlist is built at once from the four resource arrays and shown
                // without the manager. Its repeat mode starts OFF, and its shuffle mode comes from
                // the saved preference.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = STATION_URL;
                expander = expander.fromResources(this, R.array.Radio264221_track_files,
                        R.array.Radio264221_track_titles,
                        R.array.Radio264221_track_descriptions,
                        R.array.Radio264221_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still busy. A fresh instance recomputes the flags, while a restored
            // one keeps its saved flags. The progress spinner shows only during an expansion.
            if (icicle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264221_track_types,
                        R.array.Radio264221_track_files);
            }

            if (Radio264221_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Create alert dialog (inflate dialog and set views in onPrepare...)
                trackInfoView = LayoutInflater
                        .from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a dismissed dialog
                                        // is not rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and discards the dialog, so the next
                        // showDialog creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so no callback shows a dialog on this finished activity.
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
        final int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position before expanding, so the list returns to the same
            // row once the new playlist is shown.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh",
                    "Radio264221");
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String text = "";
            // Share text prefers the service's current track and appends the uri of a remote item.
            // Next comes the selected track of this playlist, and last the station name.
            if (audioService != null && audioService.hasTrack()) {
                // Share currently-playing track
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to,
                            trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share currently-selected track
                text = getListeningToText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                // Not playing a track, nor a track selected -- share with radio station name
                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intentShare);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // handled stays false for both shuffle items, so after the mode is set the item is
            // also passed to super.onOptionsItemSelected.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list row and playback state whenever the screen is left.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The views are filled only while the dialog is meant to be showing. Each section,
                // artist, album, year, stream info and description, shows its heading, divider and
                // text when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    View v = trackInfoView;
                    TextView tv;
                    tv = (TextView) v.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string.
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    View heading = v.findViewById(R.id.artist_heading);
                    View line = v.findViewById(R.id.artist_line);
                    tv = (TextView) v.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = v.findViewById(R.id.album_heading);
                    line = v.findViewById(R.id.album_line);
                    tv = (TextView) v.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = v.findViewById(R.id.year_heading);
                    line = v.findViewById(R.id.year_line);
                    tv = (TextView) v.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = v.findViewById(R.id.shoutcast_heading);
                    line = v.findViewById(R.id.shoutcast_line);
                    tv = (TextView) v.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = v.findViewById(R.id.description_heading);
                    line = v.findViewById(R.id.description_line);
                    tv = (TextView) v.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out. It
                            // restores the offset saved before recreation, or 0 for a new dialog.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                // No item means nothing to fetch. The removal is posted so it runs after the
                // current showDialog call has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // Live streams ask for stream info unless this URL failed before. A known-bad
                    // URL opens the dialog at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // A stream whose server has no info is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // For other tracks, artist, album and year come from TrackInfo and are blank
                    // when it is null. The dialog switch is posted to the handler.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder. For example,
                            // folder music and uri a.mp3 open music/a.mp3.
                            String path = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                dir += "/";
                                dir += path;
                                path = dir;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean permissionGranted;
        // The request code is the sound type 1 to 3 chosen in setRingtoneWithPermission. A denial
        // sets nothing. The pending request is cleared in every case, including codes handed to
        // super.
        switch (requestCode) {
            case 1:
                permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingPosition, RINGTONE);
                }
                break;
            case 2:
                permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingPosition, NOTIFICATION);
                }
                break;
            case 3:
                permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingPosition, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. An EXPANDED status starts a new expansion, and a
        // SAVED one reloads with the 24-hour max age; any other status does nothing.
        if (playlistIsExpandable) {
            // Only check status or initiate refresh if this activity
            // expands into a playlist (i.e. not for static playlists).
            AdManager.refresh();
            PlaylistStatus status = Radio264221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {

        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is keeping the instance; onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView
                        .findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The two flags keep onStart from binding twice. onStop resets both after unbinding, so
        // each start binds again.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters and clears them, so each
        // start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            // A filter category does not stop broadcasts without categories from matching, because
            // IntentFilter only rejects intent categories the filter lacks.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register receiver for set ringtone intents
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register receiver for playlist status intents
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264221.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the UI in line with a service still referenced from an earlier binding. The new
        // binding syncs again in onServiceConnected.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist unless the playlist manager already has
        if (playlistIsExpandable && !Radio264221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled so it stops at its next item and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for set ringtone intents
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister receiver for playlist status intents
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }

        // The cleared fields are looked up again when needed. A null title view makes syncPlayerUi
        // refresh the title on the next start.
        trackTitleText = null;
        seekBar = null;

        // Stops the spinner and drops any deferred start, so a recreated menu does not spin
        // without cause.
        stopRefreshProgress();

    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        final int color = swatchRgb;

        // A swatch of -1 leaves the controls background unchanged. The title text color is still
        // passed on, where -1 falls back to the theme.
        if (color != -1) {
            swatchColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(swatchColor);
            }
        }

        int tint = titleTextRgb;
        applyToolbarTheme(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Applies the toolbar theme colors to the player controls; -1 takes the color from the theme
    private void applyToolbarTheme(int tintColor) {
        // The control color comes from the given tint, or for -1 from the toolbar theme's text
        // color. If the theme id is 0 and the tint is -1, controlColor keeps its earlier value.
        // toolbarTintColor becomes the theme accent, computed with controlColor as the fallback.
        if (tintColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = tintColor;
            }
        } else {
            controlColor = tintColor;
        }
        toolbarTintColor = controlColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    controlColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }

        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Sounds need mounted external storage, a valid track, a non-live item, and for RINGTONE a
        // phone. Each failure shows a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid position, for example the -1 of a cleared pending request, becomes null
            // and leads to the error toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && ringtoneType == RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // SetRingtoneService gets the item, the playlist folder and the ringtone type;
                    // it reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only has its playlist swapped, so list scroll
        // state is kept across updates.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new
                    AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio264221));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the list position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // The same auto-play rule as in onServiceConnected. Whichever of playlist-ready and
        // service-connected happens second starts the track, because both need the playlist and
        // the service.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so there is no flag to clear.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }


    private SharedPreferences getPrefs() {
        // This named file holds the repeat and shuffle preferences. The list position lives in
        // getPreferences, which is a separate file named after the activity class.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }


    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void playTrack(int position) {
        // The index is set before playing. An index with no adapter item, or no service, leaves
        // playback untouched.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem newNowPlaying = (adapter != null ? adapter.getItem(position) : null);
        if (newNowPlaying != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);

            // Start playing the track
            startService(intent);

            // Clearing the view field makes syncPlayerUi rewrite the title from the service.
            trackTitleText = null;

            // Bind the service on first use
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264221");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id is the position. The group ids match the branches in
        // onContextItemSelected: 6 info, 1 ringtone (only with a phone), 2 notification, 3 alarm,
        // 4 share. The info item is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }


    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only a device reporting
        // PHONE_TYPE_NONE is treated as phoneless.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshProgress() {
        // The expanded refresh action serves as the progress indicator. If the menu does not exist
        // yet, the flag asks onCreateOptionsMenu to start it later.
        boolean needsRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsRefresh = false;
        }
        startProgressWhenActionReady = needsRefresh;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void syncPlayerUi() {
        // Acts only when the service holds this playlist. The title is rewritten only when the
        // view field was cleared. The pending progress run is removed before reposting so only one
        // loop is active.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        // Keep updating the position display while playing
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void savePlaylist() {
        // Save the playlist
        Intent svc = new Intent(
                "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.SAVE",
                null, this, Radio264221_PlaylistManager.class);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through the static setCurrentPlaylist; the intent
        // carries only the file name.
        Radio264221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    private void expandPlaylist() {
        Intent svc = new Intent(
                "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264221_PlaylistManager.class);
        // The manager gets an empty playlist built from STATION_URL plus the four resource array
        // ids, and is told to save after expanding. Results arrive as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = STATION_URL;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264221_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264221_track_files);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264221_track_titles);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264221_track_descriptions);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264221_track_types);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);

        updateRefreshProgress();
    }

    private void loadPlaylist(long lifespan) {
        // Loads the saved file if it is not older than lifespan milliseconds. Results arrive as
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent svc = new Intent(
                "com.dalroren.radio.al.alam.Radio264221.PlaylistManager.action.LOAD",
                null, this, Radio264221_PlaylistManager.class);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", lifespan);

        startService(svc);
    }


    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Order: the saved preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. A saved value must be an exact ShuffleMode name, because valueOf throws
        // otherwise.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Fall back to the first row when none is fully visible
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save state (current row, etc.)
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playerState must be non-null here, since its name is
                        // stored.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whether playing, paused or stopped.
        // Callers check the playback state themselves.
        if (audioService == null || playlist == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }


    private static Playlist getPlaylist(AudioService service) {
        if (service == null) {
            return null;
        }
        Playlist playlist = service.getPlaylist();
        return playlist;
    }

    private String getRingtoneTypeName(int type) {
        // Accepts only the type constants 1, 2 and 4. Any other value throws; the menu code 3, for
        // example, must be mapped to ALARM first.
        int typeNameResId = R.string.ringtone;
        switch (type) {
            case RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameResId);
    }
}
