/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService used for downloads and cache state when its reference is
 * set. The playlist either comes from Radio264985_PlaylistManager, which is asked to load or
 * expand it through startService and answers with local broadcasts, or is built straight from
 * resource arrays. The same Playlist object is handed to the service, so the activity and the
 * service share its current index and player state. onStart binds the service and registers three
 * local receivers, and onStop unregisters them and unbinds. Track info lookups run through two
 * managed dialogs, and setting a track as a ringtone goes through the write-settings and storage
 * permission steps before SetRingtoneService is started.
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
 * Main playback activity for this radio station.
 */
public class Radio264985 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Whether parent checking is enabled.
     */
    private static boolean parentCheckEnabled = true;

    /**
     * Object to use for parent checking.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog to display extended information about a track.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * ProgressDialog to display progress to the user while getting information about a track.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to continue a pending ringtone, notification or alarm request
     * once the user returns.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id to pick the action,
     * while the item id carries the adapter position of the row, so one id space per action is
     * enough.
     */
    private static final int RINGTONE_CONTEXT_MENU_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int GET_TRACK_INFO_CONTEXT_MENU_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID = 11;
    private static final int ENQUEUE_CONTEXT_MENU_ID = 12;
    private static final int STOP_CONTEXT_MENU_ID = 13;
    private static final int PLAY_CONTEXT_MENU_ID = 14;
    private static final int TOGGLE_PLAY_PAUSE_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_PLAYBACK_CONTEXT_MENU_ID = 17;
    private static final int RESET_CONTEXT_MENU_ID = 18;
    private static final int DELETE_ITEM_CONTEXT_MENU_ID = 19;

    /**
     * Identify which kind of sound to set. They are stored in pendingPermissionRequest, passed as
     * the request code to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult, so they must stay distinct from other permission request codes.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;

    /**
     * Name of the shared preferences file read and written through getPrefs for the shuffle and
     * repeat modes; the list position is kept apart, in the activity-private file from
     * getPreferences.
     */
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.AudioActivity";
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Indicates whether parent activity can be reached.
     *
     * @return true if the parent activity can be reached
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets the list of parent activity class names.
     *
     * @return array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tells the activity whether or not to handle custom window colors.
     *
     * @return <code>false</code>
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Gets the activity type string used for analytics.
     *
     * @return The activity type string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gets the activity title string used for analytics.
     *
     * @return The activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264985_activity_title);
    }

    /**
     * Overridden without calling super, so any leave-hint handling in AndromoActivity does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the activity content from a layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The request code used for the pending permission request.
     */
    private int pendingPermissionRequest = -1;

    /**
     * The adapter position of the track the pending permission request is for.
     */
    private int pendingPermissionAction = -1;

    /**
     * Type of player currently in use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast to display status messages.
     */
    private Toast toast = null;

    /**
     * The toolbar bg color.
     */
    private int toolbarColor;

    /**
     * The primary color in use.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * The secondary color in use.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * The track title text.
     */
    private String statusText;

    /**
     * Whether the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Whether a bind to the playback service has been requested.
     */
    private boolean bindRequested = false;

    /**
     * Whether the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Whether the user can set a ringtone.
     */
    private boolean allowRingtone = false;

    /**
     * Whether the user can set a notification sound.
     */
    private boolean allowNotificationSound = false;

    /**
     * Whether the user can set an alarm sound.
     */
    private boolean allowAlarmSound = false;

    /**
     * Whether the user can share.
     */
    private boolean allowShare = true;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track description is
     * available.
     */
    int stationId = -1;

    /**
     * Whether to show the share action.
     */
    private boolean showShareAction = true;

    /**
     * Flag to track progress visibility.
     */
    private boolean progressVisible = false;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Broadcast receiver for getting notifications from {@link AudioService}.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver for getting notifications from {@link SetRingtoneService}.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver for getting notifications from {@link Radio264985_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handler for dealing with delays.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Current display rotation value.
     */
    private int displayRotation = -1;

    /**
     * Track index for immediate playback.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Client for the playback service.
     */
    private AudioService audioService;

    /**
     * Client for the cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Connection with playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceReference, and any other binder type fails the cast with a
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Synced before the playlist is reconciled, so the buttons and elapsed time match
            // whatever the service was already doing when the activity attached.
            syncPlaybackUi();

            // If playback service is paused, stop the progress blinking
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopProgressTicker();
            }

            // Three outcomes: the service holds a non-empty playlist equivalent to this one, which
            // is adopted so both sides share one object; it holds a non-empty different playlist,
            // which is left untouched; or it holds none or an empty one, and this playlist is
            // handed to it.
            if (currentPlaylist != null && audioService != null) {
                // Get the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Is the service playlist equivalent to this playlist?
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Yes - use playlist from service
                        currentPlaylist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's object, so row states follow
                        // the index and player state the service updates.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // ...share the current playlist with it
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the plain autoplay flag. As in
                // refreshTrackList, it plays only when the service is stopped, or paused on a
                // different playlist. Both are cleared after one attempt, so a later reconnect
                // does not start playback again.
                boolean interrupted = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    // Example: the service is paused on another station's playlist, so isPaused is
                    // true and interrupted is false, and the requested track starts; paused on
                    // this same playlist, nothing is started and the user's pause is kept.
                    if (audioService.isStopped() || (audioService.isPaused() && !interrupted)) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    // Returning here skips the plain autoplay branch below, which was cleared
                    // together with the index.
                    return;
                }

                // Plays the first row once, under the same stopped-or-paused-elsewhere rule as the
                // indexed case.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !interrupted)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference itself is released in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection with cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once this reference is set, the context menu actions call the cache service
            // directly; while it is null they fall back to intents that start AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Tell the service which cache files to use
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264985_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Timer that blinks the elapsed time display.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the elapsed time view
            // alternates between visible and invisible; the receiver starts it for the Preparing,
            // Stopped and Playing states and stops it for Paused.
            if (timeCurrentView != null) {
                // Toggle progress display
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the progress visibility flag
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Updates the on-screen timer with the current playback time from the {@link AudioService}.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing without a service reference. With a seek bar it updates both the bar
            // and the text; without one only the text. Either way it reposts itself one second
            // later while the service reports isPlaying, so the chain ends by itself when playback
            // stops.
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current position
                    int pos = audioService.getPosition();

                    // -1 means no position is available yet
                    if (pos != -1) {
                        // seekBar is only looked up in resetProgress and is dropped in onStop, so
                        // on many passes this branch is skipped and only the text path below runs.
                        seekBar.setProgress(pos);

                        // Update the time display
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // ProgressBar clamps the -1 sentinel to its minimum, so the bar shows
                        // empty while the text shows 0:00.
                        seekBar.setProgress(pos);

                        setTimeText("0:00");
                    }

                    // If playback is in progress, repeat this runnable
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, which is why onStop removes the callbacks from
                        // both the seek bar and the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                // Get the current position
                int pos = audioService.getPosition();

                if (pos != -1) {
                    // Update the time display
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                // If playback is in progress, repeat this runnable
                if (audioService.isPlaying()) {
                    // setTimeText just above has looked timeCurrentView up if it was still null,
                    // so the repeat is posted on the view that was updated.
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Whether the first track should be played once the service and playlist are ready.
     */
    private boolean autoPlayPending;

    /**
     * Whether the playlist can be expanded and saved.
     */
    private boolean playlistExpandable;

    /**
     * A RecyclerView, for more efficient presentation of large lists.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to start progress animation when the refresh action is ready.
     */
    private boolean progressWhenReady;

    /**
     * Whether to show the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown by this activity.
     */
    private Playlist currentPlaylist;

    /**
     * Track information loader.
     */
    private TrackInfoLoader trackInfoLoader;

    /** Whether the "track info" dialog is visible */
    boolean showingTrackInfo;

    /** The "track info" dialog title */
    String trackInfoTitle;

    /** The "track info" dialog album */
    String trackInfoAlbum;

    /** The "track info" dialog artist */
    String trackInfoArtist;

    /** The "track info" dialog year */
    String trackInfoYear;

    /** The "track info" dialog shoutcast info */
    String trackInfoShoutcast;

    /** The "track info" dialog description */
    String trackInfoDescription;

    /** The view inflated for the "track info" dialog. */
    private View trackInfoView;

    /** The scroll position for the "Track Info" dialog. */
    int trackInfoScrollY;

    /** The playlist cache status task. */
    private PlaylistCacheTask trackInfoTask;

    /** The audio item being processed; allows track info retrieval state to survive orientation change */
    /* package */ AudioItem pendingTrackInfoItem;

    /** The active track info task. */
    /* package */ TrackInfoTask activeTask;

    /** The last stream path whose status page gave no usable info. */
    volatile String lastBadHtml;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean paused;

    /**
     * SeekBar to show playback progress.
     */
    private SeekBar seekBar;

    /**
     * View to display elapsed playback time.
     */
    private TextView timeCurrentView;

    /**
     * Track display view.
     */
    private TextView trackTitleView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Stop button.
     */
    private ImageButton stopButton;

    /**
     * statusText is recorded even when no view is found, because onSaveInstanceState and the
     * Stopped and now-playing checks in AudioServiceReceiver compare against it. The view is
     * looked up lazily since onStop and playTrackAt drop the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and never reset to null afterwards, so after the first
     * successful lookup the same view is reused for the life of the activity.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates the on-screen Play/Pause media buttons.
     *
     * @param playing Whether playback is in progress.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show Pause only if playback is in progress for this playlist
        boolean showPause = playing && isPlaybackActive();

        // Lazily found because this can run from a broadcast or the service connection before
        // onCreate's lookups matter; with showPause false, Play is shown and Pause hidden, and
        // vice versa.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load Radio264985_playlist.json, accepting a stored copy no
     * older than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent load = new Intent("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.action.LOAD", null,
                this, Radio264985_PlaylistManager.class);
        load.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264985_playlist.json");
        load.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Runs from onPause and before a manual refresh, so the list can be scrolled back to the same
     * row when refreshTrackList next runs.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible. 0 is stored instead, so
            // refreshTrackList scrolls back to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences uses a file private to this activity, separate from the PREFS_NAME
            // file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);

                    if (currentPlaylist != null) {
                        // The player state is stored by enum name and the current index as an int;
                        // both only when a playlist exists.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the lower-cased event name from the activity type, giving radio_event.
     */
    private static String getStatusEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles an item click event.
     *
     * @param position List position of item that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, come from rows that are no longer
        // bound and are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getStatusEventName();
        getActivityTitleForAnalytics();
        // Logged after the play request with the activity type, the Play action and this
        // activity's label.
        Analytics.logEvent("Radio", "Play", "Radio264985");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates a context menu for a list item.
     *
     * @param menu		The context menu being created.
     * @param position	The list position for which to create the context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // If we have a playlist, and the position is valid...
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            // Only reached for positions the playlist accepts as valid; a null item still gets a
            // generic header and the sound and share entries, but no track info entry.
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                // Set its title as the menu header.
                menu.setHeaderTitle(item.title);
                // Each entry uses the action as its group id and the row position as its item id;
                // onContextItemSelected reads them back in that order.
                menu.add(GET_TRACK_INFO_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry additionally needs telephony; isCellularPhone reports true when no
            // TelephonyManager is available.
            if (allowRingtone && isCellularPhone()) {
                menu.add(RINGTONE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(SHARE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This hook is called whenever an item in the context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean <code>true</code> if the selection was consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the adapter position from the item Id
        int position = item.getItemId();

        // Entries built by onCreateItemContextMenu always carry a valid position of 0 or more, so
        // an id of -1 marks an item not made here and it goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Each case guards on its own preconditions and falls through to return true, so a
        // selection in one of these groups is consumed even when nothing could be done.
        switch (item.getGroupId()) {
            case GET_TRACK_INFO_CONTEXT_MENU_ID:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();

                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup, and onSaveInstanceState writes it so the lookup
                        // resumes after recreation.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case RINGTONE_CONTEXT_MENU_ID:
                if (allowRingtone) {
                    // canWriteSettings is true below Android M. When it is true the flow goes
                    // straight to the storage permission step; otherwise the write-settings screen
                    // is shown first and onActivityResult picks the request up again.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
                    }
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_ID:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_ID:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_ITEM_ALARM_SOUND, position);
                    }
                }
                break;

            case SHARE_CONTEXT_MENU_ID:
                if (allowShare) {
                    Intent emailIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);

                        if (audioItem != null) {
                            String shareMessage = describeTrack(audioItem);
                            if (shareMessage.length() == 0) {
                                // Fallback text built from the station name when the track
                                // description is empty.
                                shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            // Shared as plain text through ACTION_SEND; no chooser is wrapped
                            // around it.
                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (emailIntent != null) {
                        startActivity(emailIntent);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    // Only downloadable items that are not live streams are fetched; anything else
                    // is silently skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct, because
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264985_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        // The load request is wrapped in its own PendingIntent with another fresh
                        // request code and travels inside the play intent, so its receiver can ask
                        // the playlist manager to load Radio264985_playlist.json.
                        Intent loadIntent = Radio264985_PlaylistManager.createLoadIntent(this, "Radio264985_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error and consumes the selection without
                        // starting any download.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a connected cache service the download is requested directly;
                        // otherwise an intent starts AudioCacheService with the same source,
                        // autoplay flag and play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        }
                        else {
                            Intent download = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            download.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }

                        getStatusEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264985");
                    }
                }
                break;

            case ENQUEUE_CONTEXT_MENU_ID:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    // Same eligibility rule as download-and-play, but the download is only queued
                    // and nothing is played when it finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent download = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case STOP_CONTEXT_MENU_ID:
                // Cancelling needs the connected cache service; there is no intent fallback, so
                // without it the selection does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_CONTEXT_MENU_ID:
            // Both entries start the selected row; neither checks whether it is already playing.
            case TOGGLE_PLAY_PAUSE_CONTEXT_MENU_ID:
                // Play the clicked track immediately
                playTrackAt(position);

                getStatusEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264985");
                break;

            case PAUSE_CONTEXT_MENU_ID:
                if (audioService != null && currentPlaylist != null) {
                    // Make sure the request is for the service's current playlist and the selected track is still valid
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case STOP_PLAYBACK_CONTEXT_MENU_ID:
                if (audioService != null && currentPlaylist != null) {
                    // Make sure the request is for the service's current playlist and the selected track is still valid
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case RESET_CONTEXT_MENU_ID:
                if (audioService != null && currentPlaylist != null) {
                    boolean playerUpdated = false;

                    // When the row is the service's current track of this playlist, playback is
                    // stopped before its saved progress is reset to 0; for any other row only the
                    // progress is reset, which needs the cache service.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);
                        }
                        playerUpdated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(currentPlaylist.getUri(position), 0);
                        playerUpdated = true;
                    }

                    // The list is redrawn only when something was reset, so the rows show the
                    // cleared progress.
                    if (playerUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of the item, directly or through an intent that starts
            // AudioCacheService.
            case DELETE_ITEM_CONTEXT_MENU_ID:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent delete = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns a "listening to" description of the specified track.
     * @param item The AudioItem to describe.
     * @return	The track description.
     */
    private String describeTrack(AudioItem item) {
        // Builds the title with a bracketed detail list of album, artist and year, comma-separated
        // and skipping empty parts. Example: title T, empty album, artist B and year Y give "T (B,
        // Y)"; a remote item then gets a space and its uri appended.
        String trackInfo = "";

        if (item != null) {
            String info = item.title;
            if (info != null && info.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Without any of the three details the title is used bare, with no empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = info + " (";

                    if (hasAlbum) {
                        details = details + album;

                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details = details + artist;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }

                    info = details + ")";
                }

                if (item.isRemote()) {
                    // info is non-empty here, so the uri is always separated from it by a single
                    // space.
                    trackInfo = (info.length() > 0 ? info + " " : info) + item.uri;
                }
                else {
                    trackInfo = info;
                }
            }
            else {
                // Without a title the uri alone is used, and with neither the track part is empty;
                // the result is still wrapped in the listening_to text.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Bundle containing the activity's previous state, if available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264985_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is inflated into the stub before any player views are looked up,
            // since the buttons below live in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps the id of its own root instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // Did not inflate
                stub.setVisibility(View.GONE);
            }
        }

        /*
         * Get references to the player views.
         */

        // Play button
        if (playButton == null) {
            // The fields are still null on a fresh instance; each button found gets this activity
            // as its click listener, which dispatches by view id in onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is assumed present in the layout; the later calls use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set up the item list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gettingInfo becomes true when the track info dialog was showing or a lookup was in
        // flight, and decides the playlist maximum age below.
        boolean gettingInfo;

        // If we got a saved state...
        if (savedInstanceState != null) {
            // Show the Track Info dialog when it was showing before
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;

            // Check for item being retrieved when saved state was written
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text right away, so the controls do not show an empty title
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore whether to start progress animation when the refresh action is ready
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether to show the refresh action
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingInfo = false;
        }

        boolean fromNotification;

        Intent data = getIntent();
        if (data != null) {
            // A launching intent may name a track to start; -1 means none.
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            fromNotification = data.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Play first track if there is no saved state and we were not launched from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three paths: the manager is busy with this playlist, so its broadcast is awaited; a
        // stored copy can be expanded, so it is loaded through the manager; otherwise the playlist
        // is built from resources at once.
        if (!Radio264985_PlaylistManager.isLoading(this)) {
            // If there is a local copy for the playlist...
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264985_track_types, R.array.Radio264985_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;

                // Load the saved playlist, forcing a fresh copy while track info is being shown or retrieved
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            }
            else {
                // ...initialize the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264985/radio_playlist_1041433_437239_264985";
                Playlist.PlaylistExpander resources = expander.fromResources(
                        this,
                        R.array.Radio264985_track_files,
                        R.array.Radio264985_track_titles,
                        R.array.Radio264985_track_descriptions,
                        R.array.Radio264985_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id expandPlaylist gives, so a
                // playlist built here and one expanded by the manager carry the same identity.
                resources.id = getClass().getName();

                // audioService is still null in onCreate because binding starts in onStart, so
                // refreshTrackList only shows the rows and any autoplay waits for
                // onServiceConnected.
                currentPlaylist = resources.build();

                refreshTrackList();
            }
        }
        else {
            // After recreation the saved flags are kept; a fresh launch recomputes them from the
            // resource arrays.
            if (savedInstanceState == null) {
                // Playlist manager is processing a playlist from another Activity
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264985_track_types, R.array.Radio264985_track_files);
            }

            // Re-shows the refresh progress when the manager is still expanding, because the
            // completion broadcast will hide it again.
            if (Radio264985_PlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the playlist; restore the progress indicator
                showRefreshAction();
            }
        }

        // Set to adjust media volume while this activity is active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to resolve the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int variance) {
        // A swatch of -1 means none was found, so the controls background is left as it was; the
        // variance is still applied as the control colour.
        if (swatchColor != -1) {
            // The toolbar bg color.
            toolbarColor = swatchColor;

            LinearLayout flyOutContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (flyOutContainer != null) {
                flyOutContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(variance);
    }

    private void applyThemeColor(int color) {
        // With -1 the text colour of the toolbar theme is used when the attribute resolves;
        // otherwise primaryColor keeps its previous value, initially 0xdfffffff.
        if (color == -1) {
            // Resolve color from current theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else {
            primaryColor = color;
        }

        // Default to the primary color
        secondaryColor = primaryColor;

        // The accent colour is derived from the same themed context, with primaryColor as its
        // fallback argument.
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        // Set the color of the player button icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the tint.
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Process a click event.
     *
     * @param view The view generating the event.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play is ignored until the service is connected. It hands this playlist to the
                // service and starts it at the current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getStatusEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264985");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When this playlist is the service's, the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn, with nothing
                // played.
                if (isPlaybackActive()) {
                    // Tell the service to play the previous track in the playlist
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances while this playlist is active,
                // otherwise the playlist advances locally with a MANUAL reason.
                if (isPlaybackActive()) {
                    // Tell the service to play the next track in the playlist
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the saved or current mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Switch repeat mode
                switch (getRepeatDefault()) {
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

    private boolean isNewStatus(String urlString) {
        // True for any non-null uri other than the last stream whose status page gave nothing.
        // Example: after a failed lookup for uri u, asking again for u returns false and the
        // playlist info is shown without another network request.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Initializes the contents of the activity's options menu.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return True for the menu to be displayed; false if it should not be.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon; when disabled it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // If the play list is refreshable, show the refresh action button
        if (needRefreshAction) {
            // The menu item is captured for showRefreshAction; a progress request made before the
            // menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Cleared so showRefreshAction and hideRefreshAction only record the flag when the
            // action is absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load made in onCreate once the base class reports a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the position first lets refreshTrackList scroll back to the same row
                // after PLAYLIST_EXPANDED arrives.
                saveListPosition();

                expandPlaylist();

                getStatusEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264985");

                handled = true;
                break;

            // The three repeat entries need a playlist; without one they stay unhandled and go to
            // the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareMessage = "";

                // With a track in the service, its now-playing text is used unless it equals the
                // no_track placeholder, and a remote item's uri is appended. Without one, the
                // playlist's current item is described instead, and the station name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackInfo = audioService.getNowPlayingText();

                    if (trackInfo != null && trackInfo.length() > 0 &&
                            !trackInfo.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(currentPlaylist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(emailIntent);

                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        // If we didn't process the event, pass it to the base handler
        if (!handled) {
            // Only selections not consumed above reach the base handler.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Prepares a managed dialog before it is shown.
     *
     * @param id The Id of the dialog.
     * @param dialog The dialog being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog is called; the track info case fills the dialog from the
        // trackInfo fields, and the getting-info case starts the lookup that will later fill them.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // If the dialog is being shown...
                if (showingTrackInfo) {
                    // trackInfoView is inflated in onCreateDialog. Each section, artist, album,
                    // year, shoutcast and description, is shown with its heading and divider only
                    // when its text is non-empty, and hidden as a whole otherwise.
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            // A missing or empty title falls back to the track_has_no_title text.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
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

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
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

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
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

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its text; the offset is 0 for fresh info or the value
                                    // restored from the saved state. It is only applied when a
                                    // description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                // Copied into a final local so the listeners below can use it after the field is
                // cleared.
                final AudioItem currentItem = pendingTrackInfoItem;

                // If we have a track to evaluate
                if (currentItem != null) {
                    // If it's a streaming radio item...
                    if (currentItem.type.isLiveStream()) {
                        // Live streams ask their status page through StreamInfoTask, unless this
                        // same uri last gave no usable info; then only the playlist data is shown.
                        if (isNewStatus(currentItem.uri)) {
                            pendingTrackInfoItem = currentItem;

                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // Remember a stream whose status page gave no usable info
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = currentItem.uri;
                                    }

                                    // showTrackInfo clears the lookup state and posts the dialog
                                    // work to uiHandler.
                                    showTrackInfo(currentItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };

                            // Kept in activeTask so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            activeTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                        else {
                            // No usable status for this stream; show what we got from the playlist
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = currentItem;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The lookup state is cleared straight away, and the dialog work
                                // is posted to uiHandler, which was created with the activity on
                                // its main thread.
                                activeTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);

                                            // Prefers the title found in the file and falls back
                                            // to the playlist title; album, artist and year come
                                            // only from the lookup, and the description always
                                            // from the playlist.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : currentItem.title;
                                            trackInfoAlbum = info != null ? info.album : null;
                                            trackInfoArtist = info != null ? info.artist : null;
                                            trackInfoYear = info != null ? info.year : null;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are read through a file descriptor from the APK; any other
                        // item is fetched by uri through RemoteInfoTask.
                        if (currentItem.isAsset()) {
                            // Get the info from an asset file
                            AssetInfoTask task = new AssetInfoTask(listener);
                            activeTask = task;

                            try {
                                String assetName = currentItem.uri;
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;

                                // Add the folder to the path if there is one
                                String fullName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;

                                // Example: folder "music" and path "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the path as it is, as does a playlist
                                // that is still loading. openFd throws IOException for a missing
                                // asset and also for one stored compressed in the APK.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure the task and pending item are cleared, and the dialog
                                // is built from the playlist data alone.
                                activeTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fall back to the info from the playlist
                                            removeDialog(DIALOG_GETTING_INFO);
                                            fillTrackInfo(currentItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Get the info from a remote file
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            activeTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed on a later pass of
                    // the handler, after the current showDialog call has finished.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates a dialog. Called when a dialog is requested and is null.
     *
     * @param id The Id of the dialog.
     *
     * @return The dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog drops it; after that the next showDialog creates a
        // new dialog. Unknown ids go to the base class.
        Dialog dialog = null;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                // A new view is inflated for each created dialog, and onPrepareDialog writes the
                // texts into this latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so a closed
                                // dialog is neither saved as showing nor reopened after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running: the task is cancelled with
                        // interruption, the pending item is cleared so it is not saved, and the
                        // dialog is removed so the next request builds a new one.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the setting now granted and a request pending,
        // the flow continues to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionAction);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the MENU_ITEM value and the row comes from pendingPermissionAction.
        // Example: granting for MENU_ITEM_ALARM_SOUND sets the stored row as an alarm sound with
        // TYPE_ALARM.
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, granted, denied or unrelated, so a stale row is never reused.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Called after {@link #onStop} when the current activity is being
     * re-displayed to the user.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded...
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the playlist manager state
            PlaylistStatus status = Radio264985_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Repeat the expand request
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Try to load from the Playlist Manager again
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // An unfinished lookup is cancelled so its listener does not post a dialog for a destroyed
        // activity.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        // Stopped at destroy, not stop: onServiceConnected does not start blinking again.
        stopProgressTicker();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position survives the activity being destroyed
        // afterwards.
        saveListPosition();

        paused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item being retrieved, if any
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether the dialog is being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info texts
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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service (if not already bound)
        if (!serviceBound && !bindRequested) {
            // Do not bind again while service is being initialized
            bindRequested = true;

            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE value is passed on every request this class sends to
            // AudioService.
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sync the UI with the service
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist can be expanded, and the playlist manager is not saving the playlist...
        if (playlistExpandable && !Radio264985_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the running task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind the Audio Service
        if (serviceBound) {
            // The flags are reset only after a successful bind, so the next onStart binds again.
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removing the callbacks from both views stops the once-per-second time updates while the
        // activity is not visible.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Dropping these references makes the next sync look the views up again and refresh the
        // title.
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isPlaybackActive() {
        // True only when the service is connected, a playlist exists and the service's playlist is
        // the same one. It gates the receiver, the Pause button and the previous and next
        // behaviour.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the refresh action in a progress state, or remembers to do so once the action is available.
     */
    private void showRefreshAction() {
        // Example: called from onCreate before the menu exists, it sets progressWhenReady;
        // onCreateOptionsMenu then captures the item, calls here again, and this time expands the
        // action view and clears the flag.
        boolean progress;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        else {
            progress = true;
        }

        progressWhenReady = progress;
    }

    /**
     * Hides the refresh progress state.
     */
    private void hideRefreshAction() {
        // Also clears the pending flag, so a menu created later does not show progress that is no
        // longer wanted.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void startProgressTicker() {
        // Starts only when the time view is already known, and makes it visible at once so the
        // blinking starts from a shown state.
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopProgressTicker() {
        if (progressTicker != null) {
            progressTicker.stop();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again after onStop has dropped it, then zeroes both the bar and
        // the text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Publishes an empty playlist with this activity's path, id and modes as the manager's current
     * playlist, then asks the manager to expand it from the resource arrays and save it to
     * Radio264985_playlist.json. The refresh progress stays visible until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264985_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264985/radio_playlist_1041433_437239_264985";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264985_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264985_track_files);
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264985_track_titles);
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264985_track_descriptions);
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264985_track_types);
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264985_playlist.json");
        expand.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        showRefreshAction();
    }

    /**
     * Refreshes the track list.
     */
    private void refreshTrackList() {
        // Creates the adapter the first time and only swaps its playlist afterwards, then scrolls
        // back to the saved row, 0 when none was saved.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_radio264985));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a service, the autoplay flags are kept so onServiceConnected can act on them
        // once the connection is made.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean interrupted = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service is stopped, so the requested track plays; it is paused on
                // this same playlist, so nothing starts. Either way the index is cleared after
                // this one attempt.
                if (audioService.isStopped() || (audioService.isPaused() && !interrupted)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // Without a track index, the first row is played only when the autoplay flag is
                // still pending.
                if (!autoPlayPending) {
                    return;
                }

                boolean interrupted = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !interrupted)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shows the track info dialog for an item, using the stream info if any.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The state is cleared on the caller's thread; the dialog work itself is posted to
        // uiHandler.
        activeTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The return value is not used here.
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info dialog texts from an item and its stream info.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;

        // Example with stream info: item title T and song S give T, two line breaks and S; the
        // shoutcast text lists online or offline by status, then the current and unique listeners,
        // the peak, the maximum and the bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        }
        else {
            // Without usable stream info only the playlist title is shown, and the shoutcast
            // section stays hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Emptied so the artist, album and year sections are hidden for stream info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign currentPlaylist to the new playlist first, so the matches check compares
        // the service's list with the new one. A service list that neither matches it nor has the
        // same identity is left alone and nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();

            if (serviceCurrentPlaylist != null) {
                Playlist.prepare();

                if (!serviceCurrentPlaylist.matches((Object) currentPlaylist)) {
                    if (!serviceCurrentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Keeps the service's current track: its stored index is used when that row
                    // still holds the service's current item; otherwise the item is searched in
                    // the new playlist, first as an item and then by uri, and the index is applied
                    // only when valid.
                    int index = serviceCurrentPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // Find the service's current item in the new playlist
                            index = playlist.indexOf(item);

                            // Couldn't find the item? Then try to find by path
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Take over the service's playback state
                playlist.playerState = audioService.getState();
            }

            // A service without any playlist simply receives the new one, with no index or state
            // carried over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private boolean fileExists(String localUrl) {
        // True only with a connected cache service, a non-empty name, and a file present at the
        // cache service's path for it.
        return audioCacheService != null &&
                localUrl != null && localUrl.length() > 0 &&
                new File(audioCacheService.getFilePath(localUrl)).exists();
    }

    /**
     * Reconciles the cache service's item states with the files on disk and the current playback
     * in the background. host must be set before execute. The result is true when any state
     * changed, so onPostExecute redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Radio264985 host;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = host.currentPlaylist;
            boolean result = false;

            // If there is a playlist and a cache service...
            if (playlist != null && host.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();

                if (host.audioService != null) {
                    boolean playing = host.currentPlaylist.isSamePlaylist(host.audioService.getPlaylist());
                    // When this playlist is not the service's, a placeholder item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playing ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerItem = item.isSameAs(currentItem);

                            if (host.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);

                                // A cached flag survives only on wi-fi with the file present.
                                // Example: a cached item seen off wi-fi is unmarked; a downloaded
                                // one on wi-fi with its file becomes cached; a downloaded one
                                // otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    // Only counts as cached on wi-fi with the file present
                                    if (!(wifi && host.fileExists(cacheItem.fileName))) {
                                        host.audioCacheService.markCached(url, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && host.fileExists(cacheItem.fileName)) {
                                        host.audioCacheService.markCached(url, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are queued again when downloads are allowed; rows
                                // marked playing or streaming that are not the service's live
                                // track are set to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlayerItem)) {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Mirror the service's state on the item it is playing
                            if (playing && isPlayerItem) {
                                CacheItem.CacheState newState;

                                if (host.audioService.isPlaying()) {
                                    newState = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                host.audioCacheService.setItemStatus(url, newState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags are reconciled, by the same wi-fi
                    // and file rule; rows that stay as they were skip the change flag through
                    // continue.
                    int count = host.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (host.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (wifi && host.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    host.audioCacheService.markCached(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && host.fileExists(cacheItem.fileName)) {
                                        host.audioCacheService.markCached(url, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it again.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && (Boolean) result && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receiver class for Intents broadcast by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Processes broadcast intents from the {@link AudioService}.
         *
         * @param context	The Context in which the receiver is running.
         * @param intent	The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not the current player, ignore the intent
            if (!isPlaybackActive()) {
                // Broadcasts are dropped while another playlist owns the service, so another
                // screen's playback does not drive these controls.
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                int playerType = intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a
                // missing or unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Update the playing title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startProgressTicker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Example: with title Song the stop clears it to an empty string; when it
                        // already shows the no_track text it is left unchanged.
                        resetProgress();

                        // Show the Play button
                        updatePlayPauseButtons(false);

                        startProgressTicker();

                        // Clear the track title if it had been set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        startProgressTicker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        stopProgressTicker();
                        break;

                    default:
                        break;
                }

                // Refresh the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions come from the service's extra and default to 0 when it is absent.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. Example: after a stop the title is
                // empty, which differs from no_track, so a new non-empty text arriving while
                // stopped is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // If we're stopped and the title was already cleared, keep it cleared
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receiver class for Intents broadcast by {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver class for Intents broadcast by {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Processes broadcast intents from {@link SetRingtoneService}.
         *
         * @param context	The Context in which the receiver is running.
         * @param intent	The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver class for Intents broadcast by {@link Radio264985_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Processes broadcast intents from {@link Radio264985_PlaylistManager}.
         *
         * @param context	The Context in which the receiver is running.
         * @param intent	The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced: true when the service is
                // connected and holds either no playlist or the one shown until now.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Read before the swap, so the repeat mode comes from the playlist shown until now
                // and the shuffle mode from the saved preference or its fallbacks.
                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio264985_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Repeat is kept from the list shown until now and shuffle comes from
                    // getPlaylistMode; both override the loaded list's own modes.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    // Display the tracks
                    refreshTrackList();

                    // Cache the playlist for future recalls
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    // After the handover, the controls are synced and blinking is stopped when the
                    // service is paused on this playlist.
                    syncPlaybackUi();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopProgressTicker();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from a local list of tracks
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is requested here because the
                // expand request asked the manager to save after expanding, and the refresh
                // progress is hidden.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio264985_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    // Display the tracks
                    refreshTrackList();

                    if (playlistChanged) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The STATUS extra must name a PlaylistStatus; only an expansion error changes
                    // the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, an item at a valid position,
        // not a live stream, and telephony for a ringtone. Each failure shows a toast naming the
        // sound type. Success starts SetRingtoneService with the item, the playlist folder and the
        // type.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;

                if (item != null) {
                    // A live stream can't be used as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without telephony
                    if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtone.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtone);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Tell the user that external storage is required
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Requests the storage permission if needed, then sets the track as the requested sound.
     *
     * @param ringtoneType The requested operation, one of the MENU_ITEM_* values.
     * @param position The list position of the track.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        // Save the request type and position
        pendingPermissionRequest = ringtoneType;
        // Stored so onRequestPermissionsResult, onActivityResult or the rationale dialog can
        // continue or cancel this request later.
        pendingPermissionAction = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With the rationale shown, the permission is requested only after the user confirms
            // it; without it, the request is made at once. Either way the result arrives in
            // onRequestPermissionsResult with the MENU_ITEM value as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request, getting user confirmation before continuing
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio264985.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }

        // Storage permission already granted: the MENU_ITEM value is mapped to its RingtoneManager
        // type and the sound is set immediately.
        switch (ringtoneType) {
            case MENU_ITEM_RINGTONE:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_ITEM_NOTIFICATION_SOUND:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_ITEM_ALARM_SOUND:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after a direct set, so no pending state is left behind.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     *
     * @param ringtoneType The requested operation, one of the MENU_ITEM_* values.
     * @param position The list position of the track.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        // Save the request type and position
        pendingPermissionRequest = ringtoneType;
        // The request is kept while the system settings screen is open; onActivityResult reads it
        // back.
        pendingPermissionAction = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this app's own page of the write-settings screen.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener receives both buttons and tells them apart by which; dismissing
        // with back or outside the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog buttons
        int positiveButtonText = android.R.string.ok;
        int negativeButtonText = android.R.string.cancel;

        builder.setMessage(message).
                setPositiveButton(positiveButtonText, onClickListener).
                setNegativeButton(negativeButtonText, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    private boolean canWriteSettings() {
        // From Android M on, the app must hold the write-settings grant; below M no runtime grant
        // exists, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeStringId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeStringId);
    }

    private SharedPreferences getPrefs() {
        // Private file shared by setShuffleMode, setRepeatMode and getPlaylistMode.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean isCellularPhone() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device reporting PHONE_TYPE_NONE, such as one without a cellular radio, gives false; a
        // missing TelephonyManager gives true.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        // Start the Playlist Manager to cache this playlist for future use
        Intent save = new Intent("com.dalroren.radio.al.alam.Radio264985.PlaylistManager.action.SAVE",
                null,
                this,
                Radio264985_PlaylistManager.class);
        save.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264985_playlist.json");
        // The playlist travels to the manager through its static current-playlist slot and not in
        // the intent; the file name must match the one used by load and expand.
        Radio264985_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(save);
    }

    private void playTrackAt(int position) {
        // Store the new position in the playlist
        if (currentPlaylist != null) {
            // The index is stored even without a service, so a later Play click starts from this
            // row.
            currentPlaylist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; without an adapter or item, or without a
        // service, nothing is played.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            // Tell the service to play the currently loaded playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());

            // Tell the service which track to play
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clear the track title display
            trackTitleView = null;

            // If the service is not bound, bind it; the UI is synced once it gets connected
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * Sync the UI with the current track's play status.
     */
    private void syncPlaybackUi() {
        // Acts only while this playlist is the service's. The title is filled only while no title
        // view is cached, and any pending time update is removed before a new one is posted, so
        // only one once-per-second chain runs.
        if (audioService != null && isPlaybackActive()) {
            // If a track has been selected...
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // Show the name of the track being played
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set up the elapsed time display
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Set a shuffle mode and show a message to indicate the mode change.
     *
     * @param shuffleMode
     * 		The new shuffle mode.
     * @param toastMessage
     * 		The toast message to show, or <code>null</code> for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applied to both the shown playlist and the service's, then persisted under
        // PLAYLIST_MODE; commit writes synchronously.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Get the playlist shuffle mode to use.
     *
     * @return The shuffle mode to use.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: the saved mode, then the current playlist's mode, then the
        // service's, then SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Returns the current playlist's repeat mode, OFF without one. It is kept when a playlist is
     * loaded or expanded, and the repeat indicator steps on from it.
     *
     * @return The current repeat mode.
     */
    private Playlist.RepeatMode getRepeatDefault() {
        return currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Set a repeat mode and show a message to indicate the mode change.
     *
     * @param repeatMode
     * 		The playlist repeat mode value to set.
     * @param toastMessage
     * 		The message to toast, or <code>null</code> for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, to the shown playlist and to the REPEAT_MODE preference;
        // getRepeatDefault reads it back from the playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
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

    private void showToast(String message) {
        // One Toast object is created and reused, with new text set before each show; empty or
        // null messages show nothing.
        if (message != null && message.length() > 0) {
            // Create the toast object if necessary
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
