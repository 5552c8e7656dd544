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

/** Radio activity.
  * Displays the playlist and controls playback. */

public class Radio264151 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean ready = true;

    /**
     * Set once a bind to the player service has been asked for, so onStart does not bind a second
     * time before the connection arrives; onStop clears it together with serviceBound after
     * unbinding.
     */
    private boolean bindRequested = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while this is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Player service taken from the binder; null until the first connection and again after
     * onDestroy, so every use checks it first. onServiceDisconnected leaves the old reference in
     * place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Binds the activity to the player service: on connect it syncs the UI, reconciles the
     * service's playlist with this activity's playlist and runs any autoplay that was waiting for
     * the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's serviceReference, and the null
            // checks that follow allow for it being absent.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is brought in line with the service before any playlist handover or autoplay
            // below changes the service's state.
            syncPlayerUi();
            // A service that is paused on this playlist restarts the blinking time display, which
            // onStop stopped when the activity went to the background.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }
            // With no playlist yet (a load is still running) nothing else happens here; the
            // playlist receiver's setupList later performs the autoplay once the list arrives.
            if (playlist != null && audioService != null) {
                final Playlist listFromService = audioService.getPlaylist();
                if (listFromService == null || listFromService.size() == 0) {
                    // An empty service is handed this playlist with autoplay off, so it holds the
                    // list without starting playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(listFromService)) {
                    // Use the service's copy of this playlist
                    playlist = listFromService;
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both sides share one current index and player state.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance too, so the rows reflect
                    // the track the service is really on.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listFromService);
                    }
                }
                // isSame is computed after the handover above, so for a list just given to an
                // empty service it is true.
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay may start only when the service is stopped, or when it is paused on a
                // different playlist; a service paused on this same playlist is left paused so the
                // user's pause is kept.
                final boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // An explicit AutoPlayTrack index wins over the generic pending autoplay. Both are
                // cleared even when canStart is false, so autoplay is attempted at most once; for
                // example a stopped service with autoPlayTrack 3 plays track 3 and then both
                // fields reset.
                if (autoPlayTrack >= 0) {
                    if (canStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The generic autoplay always starts from the first track, index 0.
                    if (canStart) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so code relying on
            // the service must also check serviceBound where binding matters.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected it picks the cache data file and requests
     * this activity's cache state to be loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is taken from the binder the same way as the player service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file is selected before the load is requested, and the two calls use different
            // file names exactly as given.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264151_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the pending info-dialog loader reference.
            infoDialogTask = null;
        }
    };
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks there keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop depend on it already being
     * set.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Index of a track to start automatically, read from the AutoPlayTrack intent extra on a fresh
     * creation; -1 means none and is restored after the attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh creation not launched from a notification; asks for track 0 to start once
     * both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Playlist shown by this activity; null until it is built in onCreate or delivered by the
     * playlist manager, so most methods check it.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Keeps the Refresh options item in the menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a playlist that the manager must expand; decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text put in the title view, kept even when the view is missing; saved in the instance
     * state and compared against the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the previous one instead of
     * stacking.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colours, replaced by applyThemeColor as soon as onCreate reads the toolbar theme.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Each of these flags gates both adding its context menu item and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Despite its name, this flag decides whether the Share item stays in the options menu.
     */
    private boolean shuffleVisible = true;
    /**
     * Menu group id and list position of a ringtone-style action waiting on a permission; -1 in
     * both means nothing is pending. They survive the rationale dialog, the settings screen and
     * the permission request.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved so the dialog's state can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Running track or stream info lookup; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoDialogTask;
    private View infoView;
    /**
     * Content of the track-info dialog, filled by showTrackInfo or the track info listener and
     * copied into views by onPrepareDialog; kept in the instance state so a recreated dialog shows
     * the same text and scroll position.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; parcelled into the saved state so that after recreation
     * the progress dialog can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Set from the stream info task's error callback and read by isHtmlChanged; volatile so the
     * value written by that callback is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Passed to StationNames.getName when the share text has nothing more specific to say.
     */
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current phase of the blinking time display.
     */
    private boolean timeBlinkOn = false;
    /**
     * Blinks the time display while playback is paused: started on the Paused state and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        /** Toggles visibility of part of the play status display - used in blinking mode. */
        @Override
        public void run() {
            // The runnable can fire before the time view has been looked up, so it does nothing
            // until the view exists.
            if (currentTimeView != null) {
                // Visibility follows the flag before it flips, so successive runs alternate
                // between VISIBLE and INVISIBLE.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Handler on the thread that created the activity; task callbacks post through it so dialog
     * and field updates happen on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio264151_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the static parentChecker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity does not take over the window colour handling of its base class.
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the layout's contentAdLayout after the base class has done
        // its own delayed loading.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Overridden with an empty body, so leaving the activity triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate later fills its music_controls stub with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    /** Returns the analytics event name for this activity type. */
    private static String analyticsEventName() {
        // Lower-cases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Kicks off expansion of the playlist. */
    private void expandPlaylist() {
        // The EXPAND request goes to the playlist manager service, which answers with a
        // PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
        final Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264151.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264151_PlaylistManager.class);
        // The expander is configured and built first and stored as the manager's current playlist,
        // so it is in place before the service is started below.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264151/radio_playlist_1041433_437239_264151";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle mode comes from the saved preference when there is one, so an expanded list
        // keeps the user's choice.
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The activity's class name is used as the playlist id, the same id onCreate gives a list
        // built from resources.
        builder.id = getClass().getName();
        Radio264151_PlaylistManager.setCurrentPlaylist(builder.build());

        // The extras pass resource array ids, not their contents: files, titles, descriptions and
        // track types, plus the JSON file name used by load and save.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264151_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264151_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264151_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264151_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264151_playlist.json");
        // Asking the manager to save after expanding means the expanded receiver branch does not
        // have to start a save itself.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress is shown until the expanded or error broadcast hides it.
        showRefreshItem();
    }

    /** Populates the playlist widget and starts any pending auto play. */
    private void setupList() {
        // Called before onCreate has found the RecyclerView, it does nothing.
        if (recyclerView == null) return;

        // Populate the list
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later loads only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264151));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
          // Scroll to where we were
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // Same autoplay rule as in onServiceConnected: start only if the service is stopped, or
        // paused on another playlist. For example, a service paused on this list with
        // autoPlayPending set plays nothing, but the flag is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending the method leaves here, so nothing is cleared.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Preference file shared by the audio activities, separate from the per-activity file used by
     * getPreferences for the scroll position.
     */
    private static final String SETTINGS_FILENAME = "com.dalroren.radio.al.alam.AudioActivity";
    /** Returns the SharedPreferences shared by the audio activities. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
    }
    /** Returns the shuffle mode used for playlists. */
    private Playlist.ShuffleMode currentPlaylistMode() {
        // Shuffle mode is chosen in this order: the saved PLAYLIST_MODE preference, the current
        // playlist, the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /** Saves the list scroll position and the current track. */
    private void savePosition() {
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as the top row.
            if (index == -1) index = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored under playerState and
                        // currentTrack along with the scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /** Saves the current playlist. */
    private void savePlaylist() {
        // The manager saves whatever playlist it holds as current, so this activity's playlist is
        // set there before the SAVE request starts.
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.action.SAVE", null,
                this, Radio264151_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264151_playlist.json");
        Radio264151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /** Returns true if the audio service holds this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // Gate for most service-driven UI: true only when both exist and the service's playlist is
        // the same playlist as this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /** Returns true if we can write to system settings */
    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists from Android M onward; earlier releases have no
        // such runtime gate, so the answer there is yes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }
    /** Returns true unless the device reports that it has no phone radio. */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
        // phone radio.
        final TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /** Shows the Refresh options menu item as a progress indicator. */
    private void showRefreshItem() {
        // With the menu already built, the Refresh item's action view is expanded as a progress
        // indicator; otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /** Hides the Refresh progress indicator options menu item. */
    private void hideRefreshItem() {
        // The pending request is dropped even if the item did not exist yet.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }
    /** Sets the status text shown as the track title. */
    private void setTitleText(String text) {
        // The text is stored first, so it survives even when the view cannot be found yet and can
        // be saved in the instance state.
        statusText = text;
        // The view is looked up lazily and cached; playTrack and onStop set the cache to null to
        // force a fresh lookup.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /** Sets current position text. */
    private void setTimeText(String text) {
        // Looked up lazily and cached in the same way as the title view.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /** Synchronizes the player UI with the player service (if it exists). */
    private void syncPlayerUi() {
        // Does nothing unless the service holds this playlist, so another playlist's playback
        // never shows up here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The now-playing text is written only when the cached title view is null, which
                // playTrack and onStop arrange; otherwise the title already shown is kept.
                if (titleView == null) setTitleText(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                // A position of -1 means the service has none, shown as 0:00; otherwise
                // TimeFormatter formats the position.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps one progress chain running at a time, whatever
                    // number of times syncPlayerUi is called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing state even when it has no track.
            updatePlayButtons(audioService.isPlaying());
        }

    }

    /** Selects the track at the given index and asks the audio service to play it. */
    private void playTrack(int index) {
        // The index is set on the playlist first, so the adapter and the service both see the new
        // current track.
        if (playlist != null) playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Without an adapter or an item at that index nothing is sent to the service.
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist with autoplay off before the play command
                // names the index to start.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play action name comes from the service itself; the intent also serves for
                // binding below.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next syncPlayerUi write the new track's
                // text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // When not yet bound, the same intent is used to bind, and onServiceConnected
                    // performs the UI sync.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /** Runnable that updates position in the info display while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost goes through whichever view is available: the seek bar when it
                    // exists, otherwise the time view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillisecs is passed through as
     * given, for example 1000 * 3600 * 24 = 86,400,000 ms (one day) from onRestart and onCreate,
     * or 0 when onCreate is restoring the info dialog.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio264151.PlaylistManager.action.LOAD", null, this, Radio264151_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264151_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** Fills in the track info and shows it in a dialog. */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup is over, so its task and item references are dropped before the dialog work
        // is posted.
        infoTask = null;
        pendingItem = null;
        // Posted to the UI thread because this runs from the stream info task's callback as well
        // as from the UI thread.
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed, not just dismissed, so it is recreated fresh for
                // the next lookup.
                removeDialog(DIALOG_GETTING_CURRENT_TRACK_INFO);
                // StreamInfo.empty() is compared by reference; the empty instance means no stream
                // information and only the item's own title is shown.
                if (info != null && info != StreamInfo.empty()) {
                    final String separator = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song; for example "Station" and "Song" give "Station", empty line,
                    // "Song".
                    infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                    // The stream status line is followed by current and unique listeners, peak,
                    // maximum and bitrate, one per line, each from a formatted string resource.
                    infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    infoTitle = item.title;
                    infoShoutcast = "";
                }
                // Artist, album and year are blanked, so onPrepareDialog hides those rows for a
                // stream.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                infoScrollY = 0;
                showingTrackInfo = true;
                // showDialog triggers onPrepareDialog, which copies these fields into the dialog's
                // views.
                showDialog(DIALOG_CURRENT_TRACK_INFO);
                isHtmlChanged(item.uri);
            }});
    }

    /** Carries the service's current track and state over to the given playlist and hands it to the service. */
    private void syncPlaylist(Playlist newList) {
        // Nothing happens without both a service and a list.
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The index is carried over only when the service's list is not the one already
                // held by this activity.
                if (!serviceList.matches(playlist)) {
                    // A service busy with an unrelated playlist is left alone: the method returns
                    // before handing newList over.
                    if (!serviceList.isSamePlaylist(newList)) return;
                    int index = serviceList.getCurrentIndex();
                    // The service list's current index is kept only if it still points at the item
                    // the service is playing; otherwise the playing item is searched for in
                    // newList, first by equality and then by URI.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            // For example, an item at position 7 in newList that equals the
                            // playing item gives index 7; if neither search finds it the index
                            // stays -1.
                            if (index == -1) index = newList.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(index)) newList.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list whenever the service
                // has a list.
                newList.playerState = audioService.getState();
            }
            // The service gets the new instance so both sides share it from now on.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /** Receives results from the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receives the playlist manager's broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is worked out before the playlist is replaced: true when the service has
                // no playlist or holds this activity's old one.
                final boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode carries over from the old list (OFF when there is none), while
                // shuffle mode is read again from preferences.
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The manager hands the new playlist over through a static holder rather than the
                // broadcast intent.
                final Playlist newList = Radio264151_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Make sure we restore the state of the new playlist to what the service has
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service state moves onto the new list first, then the
                    // adapter shows it and the manager saves it.
                    syncPlaylist(playlist);
                    setupList();
                    savePlaylist();
                    // A service that was empty or on the old list is given the new instance.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // The UI sync and the paused check restore the blinking display when the
                    // service is paused on this playlist.
                    if (audioService != null && Radio264151.this.isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkHelper != null) blinkHelper.start();
                }
            } else if ("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion from the
                // resources.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except no save is started here because the
                // expand request asked the manager to save afterwards.
                final boolean isSame = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist newList = Radio264151_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupList();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden on every expanded broadcast, even when no new playlist was
                // delivered.
                hideRefreshItem();
            } else if ("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                // Enum.valueOf throws on a status name that is not a PlaylistStatus constant; only
                // an expansion error has a visible effect, hiding the refresh progress.
                if (statusString != null) switch (PlaylistStatus.valueOf(statusString)) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                }
            }
        }
    }

    /** Helper class for synch'ing UI with audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for any other playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and the steady time display at 0:00 while
                    // the title switches to the new track.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused shows the play button and makes the time display blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    // Playing resyncs the UI, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped is where the seek bar is looked up if it was not found before;
                        // progress and time reset to zero.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(Radio264151.this.getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // Every state change redraws the rows so each row's state reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the time text, and the seek bar too when it has
                    // been found; a missing extra counts as 0.
                    final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked while the service is stopped, unless the title already shows no-track;
                // for example "Song A" arriving after a stop yields an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Radio264151.this.getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts whose onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; onPrepareDialog fills them each time
        // they are shown, and removeDialog discards them so they are built again.
        switch (id) {
            case DIALOG_CURRENT_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the dialog either way clears showingTrackInfo,
                                        // so it is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_CURRENT_TRACK_INFO:
                // Indeterminate progress shown while a track or stream lookup runs;
                // onPrepareDialog starts the lookup.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and drops the pending item; the dialog is
                        // removed only when a task was running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_CURRENT_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_CURRENT_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_CURRENT_TRACK_INFO = 3;

    /** Called when a list item is clicked; plays the item at the given position. */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        // Each play from the list is reported as a Play event.
        Analytics.logEvent("Radio", "Play", "Radio264151");
    }

    /** Fills the context menu for the list item at the given position. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position or before a playlist exists.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Every item uses the list position as its item id and an action group as its group
            // id; onContextItemSelected reads both back.
            menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone item also requires the device to report phone service.
        if (ringtoneAllowed && hasPhoneService())
            menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(NOTIFICATION_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(ALARM_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Context menu group ids; they must stay distinct from each other and from the ids of 11 to 19
     * below, since onContextItemSelected switches on them. The ringtone, notification and alarm
     * ids double as permission request codes.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; its value
     * keeps it apart from the group ids used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private void ensureStoragePermission(int groupId, int position) {
        // The action and position are stored first so the permission callbacks can finish them
        // later.
        pendingPermissionCode = groupId;
        pendingPermissionArg = position;
        // Storage permission
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission either a rationale dialog or the permission request is
        // shown, and the ringtone is set later in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String alertMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(alertMessage,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission. The result will be checked later.
                                        ActivityCompat.requestPermissions(Radio264151.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                    } break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining or dismissing the rationale forgets the
                                        // pending action.
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                    } break;
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // No need to explain, just request the permission. The result will be checked later.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission already held: the sound is set at once and the pending state cleared.
            switch (groupId) {
                case RINGTONE_GROUP_ID: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                } break;
                case NOTIFICATION_SOUND_GROUP_ID: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case ALARM_SOUND_GROUP_ID: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /** Method called when an item in a list context menu has been selected. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry list positions; an item with id -1 belongs to some other menu and goes to
        // the base class.
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Downloads a track and asks for it to play afterwards; non-downloadable items and
            // live streams are skipped, but the selection still counts as handled.
            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID: {
                if (playlist == null) return true;
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                // A fresh request code keeps this PendingIntent distinct from others for the same
                // service, because intents differing only in extras would otherwise match.
                int notificationId = RequestCodes.next();

                /* Create the play intent to start once the download is done. */
                Playlist currentPlaylist = this.playlist;
                String description = audioItem.title;
                // The play intent carries the track index, player type, playlist id, the manager's
                // action prefix and the title when present, so it can run without this activity.
                Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264151_PlaylistManager.getActionPrefix());
                if (description != null && !description.isEmpty())
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", description);
                Intent pmIntent = Radio264151_PlaylistManager.createLoadIntent(this, "Radio264151_playlist.json");
                // A separate PendingIntent for loading the saved playlist file travels inside the
                // play intent, with its own request code.
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0));
                PendingIntent onCompleteIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                // If no PendingIntent can be made, an error toast is shown and nothing is
                // downloaded.
                if (onCompleteIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the download is requested by
                // starting the cache service with an intent carrying the same URI and play intent.
                if (cacheService != null)
                    cacheService.download(audioItem.uri, false, true, onCompleteIntent);
                else {
                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", onCompleteIntent);
                    startService(intent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264151");
            } break;
            // Queues a plain download with no autoplay, through the bound cache service or by
            // starting it.
            case DOWNLOAD_MENU_GROUP_ID: {
                if (playlist == null) return true;
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                if (cacheService != null) {
                    cacheService.queueDownload(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                    startService(intent);
                }
            } break;
            case UNCACHE_MENU_GROUP_ID: {
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                if (playlist == null || cacheService == null) return true;
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
            } break;
            // Both play groups start the selected row and log a Play event.
            case PLAY_MENU_GROUP_ID:
            case PLAY_INDEX_MENU_GROUP_ID: {
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264151");
            } break;
            // Pause, and Stop below, act only when the selected row is the current track of the
            // playlist the service holds.
            case PAUSE_MENU_GROUP_ID: {
                if (audioService == null || playlist == null) return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case STOP_MENU_GROUP_ID: {
                if (audioService == null || playlist == null) return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // Resets the cached progress of the row to 0; if it is the track currently playing
            // from this list, playback stops first. The list is redrawn only if something changed.
            case RESYNC_MENU_GROUP_ID: {
                boolean doUpdate = false;
                if (audioService == null || playlist == null) return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) cacheService.updateProgress(playlist.getUri(position), 0);
                    doUpdate = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(position), 0);
                    doUpdate = true;
                }
                if (doUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } break;
            // Deletes the cached copy, through the bound service or by starting it with a DELETE
            // action.
            case DELETE_MENU_GROUP_ID: {
                if (playlist == null) return true;
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                else if (cacheService != null) {
                    cacheService.deleteItem(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
            } break;
            case TRACK_INFO_GROUP_ID: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                audioItem.type.isLiveStream();
                // The item is stored and the progress dialog shown; onPrepareDialog then starts
                // the lookup for it.
                pendingItem = audioItem;
                showDialog(DIALOG_GETTING_CURRENT_TRACK_INFO);
            } break;
            // Each sound type first needs write-settings access, then the storage permission,
            // before setRingtone runs.
            case RINGTONE_GROUP_ID: {
                if (!ringtoneAllowed) break;
                if (canWriteSettings())
                    ensureStoragePermission(RINGTONE_GROUP_ID, position);
                else
                    requestWriteSettingsPermission(RINGTONE_GROUP_ID, position);
            } break;
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (!notificationAllowed) break;
                if (canWriteSettings())
                    ensureStoragePermission(NOTIFICATION_SOUND_GROUP_ID, position);
                else
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, position);
            } break;
            case ALARM_SOUND_GROUP_ID: {
                if (!alarmAllowed) break;
                if (canWriteSettings())
                    ensureStoragePermission(ALARM_SOUND_GROUP_ID, position);
                else
                    requestWriteSettingsPermission(ALARM_SOUND_GROUP_ID, position);
            } break;
            case SHARE_GROUP_ID: {
                if (!shareAllowed) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Share text comes from describeItem, falling back to the station name
                        // when it is empty.
                        String description = describeItem(audioItem);
                        if (description.length() == 0)
                            description = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                // No share screen opens if the item or playlist was missing; a toast explains
                // instead.
                if (intent != null) startActivity(intent);
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        // All handled groups, including skipped or refused actions, report the selection as
        // consumed.
        return true;
    }

    private boolean isHtmlChanged(String uri) {
        // True for a non-null URI that differs from lastBadHtml; a null URI gives false, which
        // makes onPrepareDialog show the stream dialog without a lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }
    /** Gets rid of all references. */
    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void requestWriteSettingsPermission(int groupId, int position) {
        // Stored so onActivityResult can continue with the storage permission after the settings
        // screen returns.
        pendingPermissionCode = groupId;
        pendingPermissionArg = position;
        final String alertMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(alertMessage,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for granting write-settings access;
                                // the result comes back to onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.radio.al.alam"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings-screen request is handled here; all results also reach the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If access is now granted and an action is pending, the storage permission step
                // follows; otherwise the pending action is dropped.
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionArg);
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group id that ensureStoragePermission used; the first grant
        // result decides, and an empty result array (an interrupted request) sets nothing.
        switch (requestCode) {
            case RINGTONE_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            } break;
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case ALARM_SOUND_GROUP_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending action is cleared after every result, granted or not.
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }
    /** Called on creation of the options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When the flag is set the Share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shuffleVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The Refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /** Called to prepare the options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Method called when an item in the options menu has been selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled, including the shuffle items, are passed on to the base class as
        // well.
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                String reason = "";
                // With a track in the service the text is "listening to" the now-playing text plus
                // the URI of a remote item; otherwise the current list item is described; the
                // station name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        reason = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                        reason += (reason.length() > 0 ? " " : "") + audioItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    reason = describeItem(currentItem);
                }
                if (reason.length() == 0)
                    reason = getString(R.string.listening_to, StationNames.getName(this, stationId));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, reason);
                startActivity(intent);
            } break;
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
                // The shuffle mode is saved, then the item is still offered to the base class.
                handled = false;
            } break;
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
                handled = false;
            } break;
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they go to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else
                    handled = false;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case R.id.goto_current_track: {
                // This item always answers with the no-current-track message.
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } break;
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt by expansion.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264151");
            } break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else
            return true;
    }

    @Override
    protected void onPause() {
        // The list position and current track are saved each time the activity leaves the
        // foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an expanded one is expanded again, a
        // saved one is reloaded if no older than one day (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio264151_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000l * 3600 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Called to save the state of the activity. */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys written here are the same keys onCreate reads back, including the spelling
        // LastBad7Html.
        super.onSaveInstanceState(state);
        if (pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is saved only while the dialog is showing and its scroll
        // view exists.
        if (showingTrackInfo && infoView != null) {
            final View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);
        // Refresh and expandability flags are saved so a recreated activity keeps its menu and
        // onStop and onRestart behave the same.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread every time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The START intent binds with auto-create; bindRequested stops repeated binds while the
        // connection is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has released the previous one.
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // If the service is not connected yet this does nothing and onServiceConnected syncs
        // instead.
        syncPlayerUi();
    }

    private void setPlaybackMode(Playlist.ShuffleMode mode, String promptText) {
        // The mode goes to this playlist, to the service's playlist and to the shared
        // PLAYLIST_MODE preference that currentPlaylistMode reads first.
        if (playlist != null) playlist.shuffleMode = mode;
        boolean useActivePlaylist = audioService != null;
        Playlist newList = useActivePlaylist ? audioService.getPlaylist() : null;
        if (newList != null)
            newList.shuffleMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0)
            showToast(promptText);
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String promptText) {
        // The repeat mode goes to the service, this playlist and the shared REPEAT_MODE
        // preference.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptText != null && promptText.length() > 0)
            showToast(promptText);
    }

    private void showToast(String promptText) {
        if (promptText != null && promptText.length() > 0) {
            // The toast is made once with empty text and reused, so rapid messages replace each
            // other.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(promptText);
                toast.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio264151_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        blinkHelper.stop();
        // Progress callbacks are removed from both views so the once-a-second updates stop while
        // hidden.
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        // Cached views are dropped, so their next use looks them up again and syncPlayerUi
        // rewrites the title.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /** Shows the pause button while this playlist is playing, otherwise the play button. */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying;
        // The pause button shows only while playing this playlist; playback of another list shows
        // the play button.
        if (showPause && !isPlayingThisPlaylist()) showPause = false;
        // Play and pause are swapped by visibility, one GONE and the other VISIBLE.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }

    /** Called when a button on the UI is clicked. */
    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) viewId = view.getId(); else return;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null,  this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264151");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service while it plays this list; otherwise only
            // the list's own current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the effective mode,
            // then saves it with a toast.
            final Playlist.ShuffleMode newMode = currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String message;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) message = getString(R.string.audio_shuffle_is_on);
            else message = getString(R.string.audio_shuffle_is_off);
            setPlaybackMode(newMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode newMode;
            final String message;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
            // playlist or mode as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, message);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, message);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, message);
                    break;
            }
        }
    }

    /** Method called when the activity is first set up, or later restored. */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first because onStart, which runs next, registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264151_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio control layout replaces the stub; if inflation yields nothing the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the ids given in radio_controls.
            // onToolbarSwatchReady looks the inflated layout up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View injectedView = stub.inflate();
            if (injectedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all report to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;

        // A restored activity gets back its info dialog fields, status text and flags; a pending
        // item also counts as restoring the info dialog.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum = state.getString("TrackInfoAlbum");
            infoArtist = state.getString("TrackInfoArtist");
            infoYear = state.getString("TrackInfoYear");
            infoShoutcast = state.getString("TrackInfoShoutcast");
            infoDescription = state.getString("TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean wasNotifying = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, never after recreation.
            autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            wasNotifying = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic autoplay is wanted on a fresh creation unless the activity was opened from a
        // notification.
        autoPlayPending = state == null && !wasNotifying;
        // Without a running manager load, the resources decide whether the playlist is built
        // directly or loaded.
        if (!Radio264151_PlaylistManager.isLoading(this)) {
            // No load running: build the playlist from resources or load the expandable one

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264151_track_types, R.array.Radio264151_track_files);
            // A non-expandable playlist is built straight from the resource arrays and shown at
            // once.
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264151/radio_playlist_1041433_437239_264151";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264151_track_files,
                    R.array.Radio264151_track_titles, R.array.Radio264151_track_descriptions,
                    R.array.Radio264151_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            } else {
                // An expandable playlist gets the Refresh item and is loaded; restoring the info
                // dialog forces a max age of 0, otherwise one day is allowed.
                refreshNeeded = true;
                final boolean wasRecentlyDestroyed = restoringTrackInfo || showingTrackInfo;
                final long maxAge = wasRecentlyDestroyed ? 0 : (1000l * 3600 * 24);
                loadPlaylist(maxAge);
            }
        } else {
            // A load is already running
            if (state == null) {
                // While a load is running, a fresh creation works out the flags itself; a restored
                // one already has them from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264151_track_types, R.array.Radio264151_track_files);
            }
            // An expansion already in progress shows the refresh progress.
            if (Radio264151_PlaylistManager.isExpanding(this)) showRefreshItem();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to read the colour from the toolbar theme.
        applyThemeColor(-1);

    }

    /** Fills in a managed dialog before it is shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        switch (id) {
            case DIALOG_CURRENT_TRACK_INFO: {
                // The info dialog is filled only while it is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || infoView == null) break;
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is shown as the no-title string.
                    final String title = infoTitle != null && infoTitle.length() > 0 ?
                            infoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, stream status and description shows its heading,
                // divider and text only when the value is non-empty, and hides all three
                // otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                } }); } } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_CURRENT_TRACK_INFO: {
                // Runs each time the progress dialog is shown: starts the lookup matching the
                // pending item's type.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a stream info lookup, unless isHtmlChanged is false, in
                    // which case the dialog shows empty stream info at once.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            // Go do a fresh collection of new stream info.
                            pendingItem = item;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    // Results go to showTrackInfo, which posts to the UI thread
                                    // itself.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Only codes -1 and -3 mean the server has no info for it.
                                    if (code == -1 || code == -3) lastBadHtml = html;
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            // The task reference is kept so cancelling the progress dialog or
                            // onDestroy can stop it.
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Track info for files: task and pending item are cleared, then the
                            // dialog work is posted to the UI thread.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_CURRENT_TRACK_INFO);
                                    infoTitle = item.title;
                                    infoShoutcast = "";
                                    // A null result leaves artist, album and year empty, so their
                                    // rows are hidden.
                                    infoArtist = info != null ? info.artist : "";
                                    infoAlbum = info != null ? info.album : "";
                                    infoYear = info != null ? info.year : "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_CURRENT_TRACK_INFO);
                                }});
                        }
                    };
                    // Assets are read from an AssetFileDescriptor opened here; other items are
                    // looked up by URI.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetUri = item.uri;
                            // Assets live under the playlist folder when it is set. For example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3". A playlist still
                            // loading counts as no folder.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetUri = folder + "/" + assetUri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            // A missing asset falls back to the dialog with empty info instead of
                            // leaving the progress dialog up.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }});
                        }
                        return;
                    }
                    // Remote items are looked up from their URI in the background.
                    final RemoteInfoTask task = new RemoteInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed.
                if (handler != null) handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_CURRENT_TRACK_INFO);
                    }});
                break;
            }
        }
    }

    private void applyThemeColor(int swatch) {
        // -1 means read the text colour of the toolbar theme; if that theme is not found,
        // themeColor keeps its previous value. Any other swatch is used as is.
        if (swatch == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = swatch;
            }
        } else {
            themeColor = swatch;
        }
        // The accent starts as the theme colour and is replaced by the themed accent when the
        // theme resource exists.
        accentColor = themeColor;
        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        // Play, pause and stop icons are tinted and the title and time texts recoloured with
        // themeColor.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(themeColor);
        final TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeColor);
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchNumber, int themeColor) {
        // A swatch of -1 leaves the controls' background unchanged; the theme colour is applied
        // either way.
        if (swatchNumber != -1) {
            toolbarColor = swatchNumber;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }


    private void setRingtone(int position, int ringtoneType) {
        // Each failure shows a toast naming the sound type: storage not mounted, a live stream, or
        // a phone ringtone on a device without phone service.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid position is treated like a missing item.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!Radio264151.this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone service gets the item, the playlist folder and the sound type; its
                // result broadcasts go to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void showPermissionDialog(String alertMessage,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same click listener, which tells them apart by the button value it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever of the three are present; for
        // example title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A remote
        // item's URI follows after a space, an item without a title falls back to its URI, and the
        // result is wrapped in the listening_to string.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String infoTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    infoTitle += " (";
                    if (haveAlbum) {
                        infoTitle += album;
                        if (haveArtist) infoTitle += ", " + artist;
                        if (haveYear) infoTitle += ", " + year;
                    } else
                    if (haveArtist) {
                        infoTitle += artist;
                        if (haveYear) infoTitle += ", " + year;
                    } else
                    if (haveYear) {
                        infoTitle += year;
                    }
                    infoTitle += ")";
                }
                desc = infoTitle;
                if (item.isRemote()) {
                    if (desc.length() > 0) desc += " ";
                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Group ids for the playback and cache actions handled in onContextItemSelected.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int UNCACHE_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int PLAY_INDEX_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESYNC_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    /** An AsyncTask to synchronize differences between the cached files and the files listed in the playlist. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read throughout doInBackground and onPostExecute, so it must be set before the task is
         * executed.
         */
        Radio264151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Files are checked for existence only when NetworkState.isWifi() is true;
                // otherwise needToRemove stays true and each cached mark is cleared.
                final boolean cacheDirectly = NetworkState.isWifi();
                final boolean cacheWithNotification = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in as current, so no row counts
                    // as the current track.
                    final AudioItem currentTrackItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i, nTracks = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel takes effect
                    // promptly.
                    for (i = 0; i < nTracks && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean marked = activity.cacheService != null && activity.cacheService.containsItem(uri);
                            final boolean thisIsCurrentTrack = item.isSameAs(currentTrackItem);
                            if (marked) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // We think it's cached but maybe it's been removed
                                    boolean needToRemove = true;
                                    if (cacheDirectly) {
                                        if (activity.cacheService != null && cacheItem.fileName
 != null && cacheItem.fileName
.length() > 0) {
                                            final String filename = activity.cacheService.getFilePath(cacheItem.fileName
);
                                            File file = new File(filename);
                                            needToRemove = !file.exists();
                                        }
                                    }
                                    if (needToRemove) {
                                        activity.cacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A download has finished: mark it cached if its file exists, otherwise clear it.
                                    boolean needToRemove = true;
                                    if (cacheDirectly) {
                                        if (activity.cacheService != null && cacheItem.fileName
 != null && cacheItem.fileName
.length() > 0) {
                                            final String filename = activity.cacheService.getFilePath(cacheItem.fileName
);
                                            File file = new File(filename);
                                            needToRemove = !file.exists();
                                        }
                                    }
                                    if (!needToRemove) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is from the cacheItem fetched before the
                                // updates above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are requeued only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (cacheWithNotification && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Resume caching in case it was cancelled
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Any row still marked playing or streaming that is not the
                                    // service's current track becomes STOPPED.
                                    if (!isSame || !thisIsCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's cache status follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isSame && thisIsCurrentTrack) {
                                // Keep track of the current song
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached files are checked
                    int i, nTracks = activity.playlist.size();
                    for (i = 0; i < nTracks && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean marked = activity.cacheService != null && activity.cacheService.containsItem(uri);
                            if (marked) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // We think it's cached but maybe it's been removed
                                    boolean okay = true;
                                    if (cacheDirectly) {
                                        if (activity.cacheService != null && cacheItem.fileName
 != null && cacheItem.fileName
.length() > 0) {
                                            final String filename = activity.cacheService.getFilePath(cacheItem.fileName
);
                                            File file = new File(filename);
                                            okay = file.exists();
                                        } else {
                                            okay = false;
                                        }
                                    } else {
                                        okay = false;
                                    }
                                    if (!okay) {
                                        activity.cacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A download has finished: mark it cached if its file exists, otherwise clear it.
                                    boolean okay = false;
                                    if (cacheDirectly) {
                                        if (activity.cacheService != null && cacheItem.fileName
 != null && cacheItem.fileName
.length() > 0) {
                                            final String filename = activity.cacheService.getFilePath(cacheItem.fileName
);
                                            File file = new File(filename);
                                            okay = file.exists();
                                        }
                                    }
                                    if (okay) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result reports whether any cache record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise the rows are redrawn only when
            // something changed.
            if (isCancelled()) return;
            final Boolean changed = (Boolean)result;
            if (changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
