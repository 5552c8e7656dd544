/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending action
 * intents to AudioService, which it also binds to so it can read player state directly. The
 * playlist is either built on the spot from resource arrays or, when it is expandable, obtained
 * from the Radio264809_PlaylistManager service, which loads, expands or saves it and answers with
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcast-driven UI updates happen only between those two calls. A per-track context menu leads
 * to track info, ringtone, notification or alarm sounds, sharing, caching and playback commands,
 * with the ringtone path going through the write-settings and storage permission flows. Track info
 * dialog state lives in fields that onSaveInstanceState writes to the Bundle and onCreate reads
 * back, so an open or loading dialog survives recreation.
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

public class Radio264809 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file used by getAudioPreferences for the PLAYLIST_MODE and
     * REPEAT_MODE keys; it is separate from the per-activity getPreferences() file that holds the
     * three keys below.
     */
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.AudioActivity";
    /**
     * Keys written by savePosition into the activity's own preferences; refreshList reads
     * PREF_LIST_INDEX back to restore the list's scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_STATE = "playerState";
    private static final String PREF_TRACK = "currentTrack";

    /**
     * File name given to the playlist manager for load, expand and save requests, and used for the
     * load intent embedded in cached playback requests, so all of them refer to the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Radio264809_playlist.json";
    /**
     * 86,400,000 ms is 24 hours; loadPlaylist passes it as the maximum age on a fresh start and on
     * restart, while onCreate passes 0 instead when track info is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: id 3 is the progress
     * dialog shown while track info is fetched, id 2 shows the fetched result.
     */
    private static final int LIST_TRACK_INFO_DIALOG = 2;
    private static final int LIST_GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* package */ int stationId = -1;

    /**
     * Context menu group ids: onCreateItemContextMenu adds each entry with the action as group and
     * the track position as item id, and onContextItemSelected switches on the group and treats
     * the item id as the playlist index. The three ITEM_SET_* values double as permission request
     * codes, which is how onRequestPermissionsResult knows which sound type to set.
     */
    private final static int ITEM_SET_RINGTONE = 1;
    private final static int ITEM_SET_NOTIFICATION_SOUND = 2;
    private final static int ITEM_SET_ALARM_SOUND = 3;
    private final static int ITEM_SHARE = 4;
    private final static int ITEM_TRACK_INFO = 6;
    private final static int ITEM_CACHE = 11;
    private final static int ITEM_QUEUE_CACHE = 12;
    private final static int ITEM_CANCEL_CACHE = 13;
    private final static int ITEM_PLAY = 14;
    private final static int ITEM_PLAY_FROM_SPEC = 15;
    private final static int ITEM_PAUSE = 16;
    private final static int ITEM_STOP = 17;
    private final static int ITEM_RESET = 18;
    private final static int ITEM_DELETE_FROM_CACHE = 19;

    /**
     * Bundle keys for the track info dialog state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TRACK_INFO_DIALOG_VISIBLE = "ShowingTrackInfo";
    private static final String TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the refresh-progress flag, the refresh-menu flag, playlist expandability and
     * the player status text, carried across recreation the same way.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PLAYER_STATUS_TEXT = "StatusText";

    /**
     * Intent extra holding a track index to play on first creation; onCreate ignores it when
     * restoring from a saved state so a rotation does not restart playback.
     */
    private static final String AUTO_PLAY_TRACK_ID = "AutoPlayTrack";

    private static boolean firstRun = true;
    /**
     * Static, so one parent checker is shared by every instance of this activity;
     * isParentReachable asks it whether parent navigation is possible.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    /**
     * Scroll offset of the track info dialog's scroll view; onSaveInstanceState captures it,
     * onPrepareDialog scrolls back to it, and each new fetch resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Title of the selected track.
     */
    String trackInfoTitle;
    /**
     * Text for the optional sections of the track info dialog; onPrepareDialog hides a section's
     * heading, divider and text when its field is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is parcelled into the Bundle, and a non-null value in
     * onCreate counts as restoring track info, so the progress dialog can start the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info request failed with code -1 or -3; hasNewHtml
     * compares against it to skip fetching the same URI again. It is volatile so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle; it is saved in the Bundle, restored in onCreate and
     * compared with the no_track string to decide whether a stop should clear the title.
     */
    private String statusText;

    /**
     * Set only by audioServiceConnection; stays null until the first bind completes and is nulled
     * in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Pending request.
     */
    private int pendingRequestCode = -1;

    /**
     * Pending track index.
     */
    private int pendingTrackIndex = -1;

    /**
     * Root view of the track info dialog, inflated when that dialog is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private int toolbarColor;

    /**
     * True when the playlist must come from the playlist manager rather than being built directly;
     * onStop saves only in that case and onRestart reloads or re-expands only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once
     * onServiceConnected or refreshList has considered starting track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the instance is retained for a configuration change and reset in onPause.
     */
    private boolean retainedInstance;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader playlistLoadTask;
    private PlayerType streamType = PlayerType.STREAM;
    private int accentColor = 0xdfffffff;
    private int accentColorDark = 0xdfffffff;
    /**
     * Together these stop onStart from calling bindService again while a bind is already connected
     * or in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on; ringtone, notification and alarm start out false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility state the blink timer flips on every tick.
     */
    private boolean trackTimeVisible = false;
    /**
     * The refresh menu item while the menu holds one; null when the menu has not been created yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can expand the item once it is created.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists can be refreshed.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created during construction on the main thread, so the runnables that info callbacks post
     * through it run on the UI thread, where dialogs may be changed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * One Toast reused by showToast so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Track to play once both playlist and service are available; -1 means none, and whichever of
     * onServiceConnected or refreshList sees both first consumes it.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * On connect, stores the service, refreshes the controls, resumes blinking when paused on this
     * playlist, reconciles the activity's playlist with the service's, then handles any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            final ComponentName name,
            final IBinder service) {

            // The binder's serviceReference supplies the service instance; the null checks below
            // cover the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Must follow the assignment above, because syncPlayerState reads audioService.
            syncPlayerState();

            // A paused player shows a blinking position, the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this activity's playlist; autoplay is turned off so
                // handing it over does not start playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over plain autoplay
                // from track 0. Both flags are cleared so that a later rebind does not start
                // playback again. This runs only when a playlist exists; otherwise refreshList()
                // handles the pending autoplay once the playlist arrives. As there, autoplay starts
                // only if the service is stopped, or paused on a different playlist.
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and asks it to load this activity's cache data; on
     * disconnect clears the bound flag and the playlist load task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectFile is called before requestLoad on purpose, so the load runs against the
            // selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264809_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick shows the time view if it was hidden and hides it if it was shown, so a paused
     * position flashes; stopBlinking forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (trackTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Example: trackTimeVisible false hides the view and flips the flag to true, so
                // the next tick shows it again.
                trackTimeVisible = !trackTimeVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and time text, and posts itself again
     * 1000 ms later while the service is playing; once playback stops it is not re-posted, which
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();

                    // A position of -1 means the service has none, and the time text then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the loop to that view, so onStop's
                    // removeCallbacks on the same view can stop it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the loop is posted on the
                // time view instead.
                final int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * From API 23 the app needs an explicit write-settings grant to change system sounds; older
     * versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns true when no TelephonyManager is available and false only when the phone type is
     * NONE; this hides the ringtone entry and blocks ringtones on devices without telephony.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)
            this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        }

        // PHONE_TYPE_NONE is the telephony constant for a device without a phone radio.
        final int phoneType = telephonyManager.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prepare for a call to setAsRingtone() by testing for permissions.
     * This method tests for the permission to write files to external storage.
     *
     * @param requestCode the request code for the intended ringtone, notification or alarm sound
     * @param trackIndex  the index of the track being set as a ringtone
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        // Save these values in case the user grants the permission and we can try again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The storage permission is checked only after write-settings has been granted, since
        // onContextItemSelected and onActivityResult call this method only in that case.
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three outcomes: show a rationale dialog first, let the system permission dialog ask, or
        // set the sound right away when the permission is already held.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If we need to show the user a rationale for the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission using the saved request code, so
                // onRequestPermissionsResult can tell which sound type was meant; Cancel or any
                // other button drops the pending request.
                final DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio264809.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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

                // Dismissing the dialog without a button also drops the pending request, so a
                // later permission result is not applied to a stale track.
                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                // showConfirmDialog attaches the same listener to both buttons, which is why it
                // switches on which.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else {
                // Display an OS dialog requesting the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission is granted. Try to save the file.
            switch (requestCode) {
                case ITEM_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the immediate use so a later permission callback cannot set the sound
            // a second time.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify the system settings.
     *
     * @param requestCode the request code for the intended ringtone, notification or alarm sound
     * @param trackIndex  the index of the track being set as a ringtone
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Saved before asking, because the answer arrives later through onActivityResult, which
        // reads these two fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // OK opens the system screen for granting write-settings to this app and waits for its
        // result with REQUEST_WRITE_SETTINGS; Cancel or any other button drops the pending
        // request.
        final DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data URI names this app's package so the settings screen opens
                            // on this app's entry.
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            Radio264809.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        // Dismissing the dialog also drops the pending request.
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Load a playlist for this activity from the saved playlist file.
     *
     * @param maxage the maximum age of the file expressed in milliseconds
     */
    private void loadPlaylist(final long maxage) {
        // Asks the playlist manager service to load the saved playlist file; the answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
        // PlaylistManagerReceiver to expand the playlist instead.
        final Intent i = new Intent("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.action.LOAD",
            null, this, Radio264809_PlaylistManager.class);

        i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The age limit is sent with the request, so the manager can judge whether the saved file
        // is still usable.
        i.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

        startService(i);
    }

    /**
     * Handle results returned to this Activity by other Activities started with
     * startActivityForResult().
     *
     * @param requestCode The request code passed in startActivityForResult().
     * @param resultCode  The result code returned by the remote activity.
     * @param data        Data returned by the remote activity.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the settings screen, a granted write-settings permission resumes the pending
        // ringtone request, which may still need the storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set; -1 in either means the request was already cleared.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Reset the pending request code and track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle click notification from child Views.
     */
    @Override
    public void onClick(final View v) {
        // Play, pause and stop always go through the service; previous and next use the service
        // only while it plays this playlist and otherwise just move the local cursor and redraw
        // the list.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the intent, so the track index in
                // the intent refers to this playlist; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264809");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When another playlist or nothing is playing, previous only moves the local current
            // index so the next play starts from there.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                // MANUAL is passed as the advance reason, as opposed to moving on automatically at
                // the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, saving the choice and showing a toast.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and back
            // to OFF, with a toast naming the new mode.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu; the group id
        // selects the action.
        final int id = item.getItemId();

        // Items without an id did not come from the track context menu, so they go straight to
        // super.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog then
            // starts the actual fetch.
            case ITEM_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(LIST_GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case ITEM_SET_RINGTONE:
                // Each sound type needs write-settings first, then the storage permission; with
                // its switch off the entry does nothing but is still consumed.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_SET_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_SET_RINGTONE, id);
                    }
                }
                return true;
            case ITEM_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_SET_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_SET_NOTIFICATION_SOUND, id);
                    }
                }
                return true;
            case ITEM_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_SET_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(ITEM_SET_ALARM_SOUND, id);
                    }
                }
                return true;
            // Shares text built by formatNowPlaying for the chosen track, falling back to the
            // station name when that text is empty.
            case ITEM_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                            }

                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case ITEM_CACHE:
                // Downloads a non-live, downloadable track and asks the cache service to play it
                // afterwards through a PendingIntent that starts AudioService on this track.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that share a request code and an equal intent are
                        // reused rather than created anew.
                        final int reqCode = RequestCodes.next();
                        final Playlist list = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if (list != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                list.id);
                        }

                        // The play intent carries the playlist id, the playlist manager's action
                        // prefix, the track title when present and a PendingIntent that loads the
                        // saved playlist, so the play request carries what it needs to reach this
                        // playlist again.
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264809_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio264809_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILE);

                        final PendingIntent load = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", load);
                        final PendingIntent play = PendingIntent.getService(this, reqCode,
                            playIntent, 0);

                        // With the cache service bound the download is requested directly;
                        // otherwise the same autoplay PendingIntent travels in a DOWNLOAD intent
                        // that starts the cache service.
                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                    play);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", play);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            // When no PendingIntent could be made the method returns before
                            // logging the play event.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264809");
                    }
                }
                return true;
            // Queues a download of a non-live, downloadable track without playing it afterwards,
            // directly or through a DOWNLOAD intent with AUTOPLAY false.
            case ITEM_QUEUE_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            final String uri = audioItem.uri;
                            final Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case ITEM_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both play entries play the track at the given position.
            case ITEM_PLAY:
            case ITEM_PLAY_FROM_SPEC:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264809");
                return true;
            case ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service holds this same playlist and the
                    // chosen row is its current track; on any other row the entry does nothing.
                    boolean isCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Reset stops playback when the row is the playing track, and whenever the cache
            // service is bound sets the track's stored progress back to 0, then redraws the list
            // so the rows show the change.
            case ITEM_RESET:
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);

                    boolean refresh = false;

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the track from the cache, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case ITEM_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            final String uri = audioItem.uri;
                            final Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the audio service, ringtone service and playlist manager arrive
        // through this manager; onStart registers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264809_activity_title);

        // The player controls are inflated into a stub, so the buttons looked up below only exist
        // after inflate().
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own layout id instead of giving it a new one.
            viewStub.setInflatedId(View.NO_ID);
            final View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get references to the player buttons and set click listeners.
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

        // The list is set up before the playlist is built below, because refreshList needs
        // recyclerView and layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full layout pass when only the items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Restores track info and status text; a pending item alone also counts as restoring,
        // because the fetch has to restart.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                savedInstanceState.getBoolean(TRACK_INFO_DIALOG_VISIBLE);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_HTML);
            pendingAudioItem =
                savedInstanceState.getParcelable(TRACK_INFO_AUDIO_ITEM);

            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A saved status text is shown right away rather than waiting for the service.
            statusText = savedInstanceState.getString(PLAYER_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Example: a fresh launch with the AutoPlayTrack extra set to 4 stores 4; after
            // rotation the saved state exists, so -1 is stored and nothing replays.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_ID, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from a notification leaves autoPlayOnStart false, so playback is
        // not restarted from track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and a fixed playlist is built here from the resource arrays and shown at once.
        if (!Radio264809_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio264809_track_types,
                    R.array.Radio264809_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Age 0 is used while track info is shown or being restored, and one day
                // otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            }
            else {
                // Fixed playlists take their shuffle mode from getPlayOrder, always start with
                // repeat off and use the class name as id, the same settings expandPlaylist gives.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264809/radio_playlist_1041433_437239_264809";
                final Playlist.PlaylistExpander resources =
                    expander.fromResources(this,
                        R.array.Radio264809_track_files,
                        R.array.Radio264809_track_titles,
                        R.array.Radio264809_track_descriptions,
                        R.array.Radio264809_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlayOrder();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();

                playlist = resources.build();
                refreshList();
            }
        }
        else {
            // The playlist manager is busy and will broadcast a status message.
            if (savedInstanceState == null) {
                // While the manager is busy its broadcast will deliver the playlist; only a fresh
                // start needs expandability worked out here, since a restored state already
                // carries it.
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio264809_track_types,
                        R.array.Radio264809_track_files);

                // The refresh item is offered exactly when the playlist can be expanded.
                needRefresh = playlistExpandable;
            }

            // A running expansion shows progress on the refresh item, or remembers to do so once
            // the menu exists.
            if (Radio264809_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The display rotation at creation is recorded in displayRotation.
        @SuppressWarnings("deprecation") final Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the accent colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The info dialog's OK and cancel both clear showingTrackInfo, so a dismissed dialog
            // is not brought back after recreation.
            case LIST_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            // An indeterminate progress dialog shown while info is fetched; onPrepareDialog starts
            // the fetch each time it is shown.
            case LIST_GET_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the pending item and removes the dialog so
                // the next showDialog builds it afresh; with no task running, cancelling does
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            Radio264809.this.removeDialog(LIST_GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for refreshable playlists, and an earlier progress request
        // is shown on it now that it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            // Clearing the field keeps updateRefreshMenu and hideRefreshMenu from touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the base activity's delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped along with the pending
        // item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items this method does not fully handle fall through to super at the end; the shuffle
        // items change the mode but still leave handled false.
        boolean handled = true;
        final int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh) {
            // The list position is saved before the manager is asked to rebuild the playlist, and
            // the refresh is logged.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264809");
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat items need a playlist; without one they fall through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.share) {
            // Share text prefers the service's now-playing text plus the URI of a remote current
            // item, then the local current track, then the station name.
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();

                // The no_track placeholder is not worth sharing, so it is skipped like an empty
                // title.
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                final AudioItem audioItem = audioService.getCurrentItem();

                // Example: text "Listening to X" and a remote item with URI u gives "Listening to
                // X u".
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = formatNowPlaying(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    StationNames.getName(this, stationId));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop) {
            // The Stop menu item sends the same stop intent as the stop button.
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else {
            handled = false;
        }

        // Unhandled items return whatever super returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are stored each time the activity leaves the
        // foreground.
        savePosition();
        retainedInstance = false;
    }

    /**
     * Fill in the track info dialogs before they are shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For the info dialog this fills the title and the optional sections; for the progress
        // dialog it starts the right kind of fetch.
        super.onPrepareDialog(id, dialog);

        if (id == LIST_TRACK_INFO_DIALOG) {
            // Nothing is filled when the dialog is not meant to be shown or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // An empty or absent title shows the track_has_no_title text instead.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }

                textView.setText(text);
            }

            // Each optional section has a heading, a divider line and a text view; all three are
            // shown when the field has text and set to GONE otherwise, and the same pattern
            // repeats for album, year, stream status and description.
            final View heading = trackInfoView.findViewById(R.id.artist_heading);
            final View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // The description section also restores the saved scroll position.
            final View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine =
                trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView =
                (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView sv =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (sv != null) {
                        // Posted so the scroll runs after layout, when the scroll view knows its
                        // content height.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == LIST_GET_TRACK_INFO_DIALOG) {
            // Live streams fetch stream status unless their URI last failed; other tracks read
            // tags from a bundled asset or a remote file.
            final AudioItem audioItem = pendingAudioItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Example: if the previous fetch for URI u ended with error -1, lastBadHtml is
                    // u, hasNewHtml(u) is false and the dialog shows empty stream info without a
                    // new request.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        final StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 mean the server has no info for this URI, so it
                                // becomes lastBadHtml. onStreamInfo follows with the empty info.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Stored in trackInfoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        final StreamInfoTask task =
                            new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // Empty stream info yields a dialog with only the item's title and
                        // description.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingAudioItem = audioItem;
                    // Tag results fill title, album, artist and year; a null result leaves those
                    // null, and an empty title falls back to the item's own title.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            // Cleared right away so cancelling after the result has arrived cannot
                            // cancel a finished task or drop a newer pending item.
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            // The dialog swap is posted to the main handler because only the UI
                            // thread may change dialogs.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio264809.this.removeDialog(LIST_GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = title != null && title.length() > 0
                                            ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // File tracks have no stream status, so that section is
                                        // emptied and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio264809.this.showDialog(LIST_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is set: folder "a"
                    // and URI "b.mp3" open "a/b.mp3", while no folder opens "b.mp3".
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            final String uri = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String path = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // item's own title and description.
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio264809.this.removeDialog(LIST_GET_TRACK_INFO_DIALOG);
                                        setTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio264809.this.showDialog(LIST_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are not assets are read from their URI by a remote info
                        // task.
                        final RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is simply
                // removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio264809.this.removeDialog(LIST_GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {

        switch (requestCode) {
            case ITEM_SET_RINGTONE: {
                // The request code tells which sound type was asked for; on a grant the sound is
                // set for the saved track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission. Try again.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case ITEM_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission. Try again.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case ITEM_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted the permission. Try again.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the answer, including denial and unrelated
        // request codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reload or expand the playlist depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status re-expands, a SAVED status
        // reloads the file with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio264809_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // The pending item is only written when a fetch is in progress, which onCreate treats as a
        // cue to restore.
        if (pendingAudioItem != null) {
            state.putParcelable(TRACK_INFO_AUDIO_ITEM, pendingAudioItem);
        }

        state.putString(TRACK_INFO_HTML, lastBadHtml);
        state.putBoolean(TRACK_INFO_DIALOG_VISIBLE, showingTrackInfo);

        // The scroll offset is read live from the open dialog, so the restored dialog reopens
        // where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);

        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);

        state.putBoolean(NEED_REFRESH, needRefresh);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(PLAYER_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // callback does not bind again.
            serviceBinding = true;
            final Intent serviceIntent =
                new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE starts the service if needed; audioServiceConnection finishes setup
            // when the connection arrives.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts.
        if (audioServiceReceiver == null) {
            // Receivers are registered only while none is held, so onStart never registers a
            // second one; onStop unregisters and nulls them.
            final IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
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

        // Register for set ringtone broadcasts.
        if (ringtoneReceiver == null) {
            // Ringtone results are received here for both the success and the error action.
            final IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts.
        if (playlistReceiver == null) {
            // Playlist manager results arrive here: loaded, not loaded, saved, expanded or error.
            final IntentFilter filter =
                new IntentFilter("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called at the end so an already bound service updates the controls right away.
        syncPlayerState();
    }

    /**
     * Save the playlist and release the service and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio264809_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected; both flags are reset so the next onStart binds again.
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
        stopBlinking();
        // Both hosts of the progress updater are cleared, since it posts itself on whichever view
        // was available.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulling these makes syncPlayerState set the title again and the view lookups run afresh
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is collapsed, and the pending progress request dropped.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // A primary colour of -1 means no swatch colour; otherwise it tints the player controls'
        // background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // An accent of -1 here also makes applyToolbarTheme fall back to the theme colour.
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264809_activity_title);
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
        // The check uses the shared static parentNavigation.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, which the adapter may report for rows without a valid position, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264809");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get no menu; every entry uses its action as group and the position as
        // item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(ITEM_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check setAsRingtone makes.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(ITEM_SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(ITEM_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ITEM_SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Build the "listening to" text for the given audio item.
     *
     * @param item the audio item
     * @return the text to share
     */
    private String formatNowPlaying(final AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts that are present, appends the
        // URI for remote items, falls back to the URI alone when there is no title, and wraps the
        // result in the listening_to string.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        // Without an artist but with an album: "Song (B, 1999)" or "Song (B)".
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty here, so a remote item always gets title, a space and its
                // URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title the URI alone is used; a null item or empty URI leaves the text
                // empty, though it is still wrapped.
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Set the sound to be used when a ringtone, notification or alarm
     * sounds for this app. It will queue the requested change.
     *
     * @param position the position of the audio item to be used as a ring tone
     * @param ringtoneType the type of ring tone being set
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        // The SD card is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast.
        if (playlist != null) {
            final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // sound type; its result is broadcast to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start playing a specific track through the audio service.
     *
     * @param position the index of the track to be played
     */
    private void playTrack(final int position) {
        // Update playlist.
        if (playlist != null) {
            // The local current index moves even when nothing can be played yet.
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so before refreshList has installed one nothing is sent
        // to the service.
        final AudioItem playItem = adapter != null ? adapter.getItem(position) : null;

        if (playItem != null && audioService != null) {
            // The service gets this playlist with autoplay off, then a play intent with the index,
            // so the index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playTrackIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(playTrackIntent);

            // Clearing the view reference lets syncPlayerState refresh the title.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind, and the
            // connection callback syncs the controls; otherwise they are synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    /**
     * Without a playlist or repeat mode, OFF is assumed.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Return the current play order setting. This method tries to find a non-null
     * value from among several potential sources.
     *
     * @return the current play order
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // The saved preference wins, then the playlist's mode, then the service's, and SEQUENTIAL
        // when none is available.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            // The saved string must be an exact ShuffleMode name, as setPlayOrder writes it with
            // name(); any other string makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Return the name of the specified ringtone type.
     *
     * @param ringtoneType the type of ring tone
     * @return the rigntone's name
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        final int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to rebuild the playlist from the resources and save it.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // to PLAYLIST_FILE; PLAYLIST_EXPANDED or an ERROR broadcast reports the outcome.
        final Intent intent =
            new Intent("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio264809_PlaylistManager.class);

        // The expander supplies path, source, modes and id, the same values onCreate gives a fixed
        // playlist; it is placed in the manager's shared slot before the intent is sent, so it is
        // in place when the manager handles the request.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264809/radio_playlist_1041433_437239_264809";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio264809_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264809_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264809_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264809_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264809_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        updateRefreshMenu();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position, then consumes any
     * pending autoplay once both playlist and service exist; without the service the flags stay
     * for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the same
        // adapter instance on the view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio264809));
        }
        else {
            final AudioListAdapter mediaAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (mediaAdapter != null) {
                mediaAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A specific track wins over autoplay from track 0; either one plays only when the
            // service is stopped, or paused on another playlist.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // With no autoplay requested, the method returns before autoPlayOnStart is
                // cleared.
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared in both branches so a later refresh does not start playback again.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Null or empty messages are ignored; otherwise one Toast is reused so new text replaces the
     * old.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 is taken from the toolbar theme's primary colour, or keeps the previous
     * value when there is no theme; the dark accent comes from the theme's accent colour with this
     * accent as fallback.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }

        accentColorDark = this.accentColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                this.accentColor);
        }

        // The play, pause and stop icons and the title and time text are all tinted with the
        // accent colour.
        final ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }

        final TextView timeTextView = (TextView) findViewById(R.id.time_current);

        if (timeTextView != null) {
            timeTextView.setTextColor(this.accentColor);
        }

        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);

        if (stopImageView != null) {
            stopImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, true otherwise; example:
     * lastBadHtml u gives false for u and true for v.
     */
    private boolean hasNewHtml(final String html) {
        return (html == null ? false : !html.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves it to.
     */
    private boolean cacheFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the task and pending item right away, then on the UI thread swaps the progress dialog
     * for the info dialog filled from the stream info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio264809.this.removeDialog(LIST_GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio264809.this.showDialog(LIST_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Real stream info appends the song title to the item title and fills the stream-status block;
     * empty or null info keeps only the item title. Artist, album and year are always emptied, and
     * the description always comes from the item.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        final String systemInfo;

        // StreamInfo.empty() is compared by reference, so only that very instance counts as empty.
        if (info != null && info != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");

            // Example: item "Station" and song "Tune" give "Station", two line separators, then
            // "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // The status block has five lines: online or offline by whether status is non-zero,
            // current and unique listeners, peak, maximum and bitrate.
            systemInfo = getString(info.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + property +
                getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) + property +
                getString(R.string.metadata_peak_listeners,
                info.peakListeners) + property +
                getString(R.string.metadata_max_listeners,
                info.maxListeners) + property +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            systemInfo = "";
        }

        trackInfoShoutcast = systemInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on the local and service playlists and saves it under PLAYLIST_MODE, which
     * getPlayOrder reads first, so the choice survives a relaunch.
     */
    private void setPlayOrder(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is stored before the toast is
                // shown.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and saves it under REPEAT_MODE;
     * getRepeatMode reads the playlist's field rather than this preference.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while playing this activity's playlist; in every other case the play
        // button is shown.
        final boolean show = (isPlaying && isPlayingThisPlaylist()) ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The blink timer toggles the time view until stopBlinking.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Forced visible so stopping never leaves the time hidden mid-blink.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking up the seek bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the progress shown by updateRefreshMenu.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists; NO_POSITION, as with an empty list, is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItemIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItemIndex);

                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playerState.name());
                        editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylist() {
        final Intent playlistIntent =
            new Intent("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.action.SAVE", null, this,
            Radio264809_PlaylistManager.class);
        playlistIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is handed to the manager through its shared slot before the SAVE intent, so
        // the manager saves this instance.
        Radio264809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Transfer the playback state of the service's playlist to the new playlist
     * and hand the new playlist to the service.
     */
    private void transferPlaylistState(final Playlist newPlaylist) {
        // When the service plays a different instance of the same playlist, finds where its
        // current track sits in the new one, copies the player state and gives the new playlist to
        // the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service's playlist matches the current one nothing needs moving; if it is
                // not the same playlist as the new one, the method returns without handing
                // anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at its current item;
                    // otherwise the item is searched for in the new playlist, first as an item and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                // Example: the current item at index 2 moved to index 5 in the new
                                // list, so indexOf or indexOfUri returns 5 and that becomes
                                // current.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's state so the list rows show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void syncPlayerState() {
        // Acts only when the service plays this playlist; the title is set only when the title
        // view has not been looked up since it was last cleared.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first ensures only one progress loop runs when this is called
                    // again.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view as a progress cue, or, when the menu does not exist
     * yet, sets progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshMenu() {
        boolean needProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }

        progressWhenReady = needProgress;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                    intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing re-syncs the controls, which also starts the progress loop.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; otherwise a stopped player clears
                // the title unless it already shows that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                final String errorText =
                    intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs on a background thread to reconcile cache records with files on disk and with the
     * player's state, returning true when the list needs a redraw; it works through the activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264809 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object resultObj) {
            // The redraw happens only when the task was not cancelled and something changed.
            final Boolean result = (Boolean) resultObj;

            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // cacheAllowed gates the file checks below: when it is false, a cached or
                // downloaded entry is treated as if its file were absent.
                final boolean cacheAllowed = NetworkState.isWifi();
                final boolean cacheQueueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // counts as the current track.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Per item: a cached entry whose file is gone is unmarked, a
                            // downloaded one is marked cached or reset, a queued one is queued
                            // again when downloads are allowed, and a playing or streaming mark on
                            // any row but the current track becomes STOPPED.
                            if (activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                        // File was removed.
                                        activity.audioCacheService.markCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Treat this as a fully valid downloaded item.
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else {
                                        // File was removed.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above, so these checks see the state as it was at the start of
                                // this item.
                                final CacheItem.CacheState state = cacheItem.state;

                                if (cacheQueueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isCurrentTrack)) {
                                    // If it's not the current track but it's still marked, stop playing.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track is then marked STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached and downloaded entries are
                    // reconciled.
                    final int count = activity.playlist.size();

                    for (int position = 0; position < count && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.markCached(uri, false);
                                }
                                else {
                                    // Entries that are neither cached nor downloaded are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded playlist, asks for expansion
     * when loading failed, and hides refresh progress when expansion fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean setPlayingPlaylist;

            if ("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service gets the new
                // one when it is empty or held the same playlist.
                setPlayingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playOrder = getPlayOrder();
                // The repeat and shuffle modes are read before the swap so the new playlist keeps
                // the user's current choices.
                final Playlist savedPlaylist = Radio264809_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Moves the service's position onto the new playlist before the list is shown
                    // and the playlist saved back.
                    transferPlaylistState(playlist);
                    refreshList();
                    savePlaylist();

                    if (setPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are synced and blinking resumed when the service is paused on
                    // this playlist.
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which saves the result.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without saving, since the expand
                // request already asks the manager to save.
                setPlayingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playOrder = getPlayOrder();
                final Playlist savedPlaylist = Radio264809_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    transferPlaylistState(playlist);
                    refreshList();

                    if (setPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            }
            else if ("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.Radio264809.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes the UI, by hiding refresh progress; an
                // absent status is ignored.
                final String statusName =
                    intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
