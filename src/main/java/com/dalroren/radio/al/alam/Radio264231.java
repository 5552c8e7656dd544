/*
 * Drives a radio screen that builds or loads a playlist of stations from resource arrays, shows it
 * in a RecyclerView, and controls playback through a bound AudioService. Loading, saving and
 * expanding the playlist run in Radio264231_PlaylistManager, which hands the result back through a
 * static slot and a local broadcast that PlaylistManagerReceiver turns into a new playlist, a
 * refreshed list and an updated service. onStart binds the audio service and registers the
 * receivers, and onStop saves an expandable playlist, unbinds, and unregisters them. Track details
 * are fetched by asynchronous tasks behind a progress dialog, then shown in an info dialog. Row
 * context menus also share items, set ringtones and drive the download cache.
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
 * Serves as the click target for the playback buttons and as the row click and row context-menu
 * listener that AudioListAdapter calls back into, so all user input on this screen ends up in the
 * methods of this class.
 */
public class Radio264231 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264231_activity_title);
    }

    /**
     * Builds the event name by lower-casing a fixed word and adding a suffix, so the result is
     * always "radio_event"; nothing here depends on the locale of the lower-casing, since the
     * input is plain ASCII.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the music_controls stub, the recycler and the
        // contentAdLayout container, because onCreate looks up all three right after this runs.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity, including instances
     * recreated after a rotation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean enabledFlag = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so
        // changing the navigation parents means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; the platform always runs onCreate before onStart, so it is never null there.
     */
    private LocalBroadcastManager localBroadcastManager;

///////////////////////
//
// onCreate
//
///////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: the views are wired first, because restoring saved
        // state calls setTrackTitle and the playlist setup calls refreshList, and both of those
        // reach into the views found here.
        super.onCreate(savedInstanceState);

// Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

// set toolbar title
        setToolbarTitle(R.string.Radio264231_activity_title);

// load the playback controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A ViewStub removes itself from the hierarchy once inflated, so a null stub means the
        // controls are already present and nothing has to be inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id the radio_controls layout gives it
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

// get the controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

// set up the recycler view
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never resize the view itself, which lets
        // notifyDataSetChanged skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

// get other save state information
        boolean drawerOpen = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a key that is absent
            // reads back as false, null or the given default of 0.
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                drawerOpen = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // Restores the last status line into the title view, so a rotation does not blank the
            // now-playing text while the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read from the launching intent only on a fresh start; after a
            // rotation it stays -1, so the same track is not started a second time.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

// decide if we're automatically playing the track when it's loaded
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

// see if the playlist is expandable
        if (!Radio264231_PlaylistManager.isLoadingOrExpanding(this)) {

// if the playlist is not already loading or expanding look for expandable files in the list
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264231_track_types,
                    R.array.Radio264231_track_files);
            if (playlistExpandable) {

// if the playlist has expandable entries, immediately show the
// action bar with an indeterminate progress bar
                needRefreshAction = true;

// get the playlist...
                loadPlaylist(!showingTrackInfo && !drawerOpen ? 1000 * 60 * 60 * 24 : 0);

            }
            else {
// set up the playlist and return here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264231/radio_playlist_1041433_437239_264231";
                expander = expander.fromResources(this, R.array.Radio264231_track_files,
                        R.array.Radio264231_track_titles,
                        R.array.Radio264231_track_descriptions,
                        R.array.Radio264231_track_types);

// explicitly set playlist type to automatic.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

// set shuffle and repeat modes
                expander.shuffleMode = getPlaylistMode();
                // Repeat mode is OFF for every playlist this activity builds.
                expander.repeatMode = Playlist.RepeatMode.OFF;

                // Gives the playlist this activity's class name as its id, the same id
                // refreshPlaylist assigns, so both builds identify the same list.
                expander.id = getClass().getName();
                playlist = expander.build();

// refresh the list
                refreshList();
            }

        }
        else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed here;
            // after a rotation the restored flags are kept as they were saved.
            if (savedInstanceState == null) {

// if the playlist is loading set up the playlist expandable flag
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264231_track_types,
                        R.array.Radio264231_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the toolbar progress is requested at once; if the menu does not
            // exist yet, updateRefreshMenu only records the request for onCreateOptionsMenu.
            if (Radio264231_PlaylistManager.isExpanding(this)) {

// if the playlist is expanding show the action bar immediately
// with an indeterminate progress bar
                updateRefreshMenu();
            }
        }

// route the volume keys to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    //add Ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

// remember the screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the text color from the toolbar theme rather than
        // use a supplied color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Resolves the shuffle mode by precedence: a saved preference wins, then this activity's
     * playlist, then the service, and finally SEQUENTIAL. For example, with "SHUFFLE" stored the
     * result is SHUFFLE whatever the playlist holds. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        SharedPreferences preferences = getPrefs();
        String saved = preferences != null ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (result == null) {

            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Opens the shared preferences file named PACKAGE_NAME + ".AudioActivity"; this is a different
     * file from getPreferences, which saveListState and refreshList use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_PACKAGE_NAME, MODE_PRIVATE);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent starts the
     * service, so the service finds the list already in place when it handles the action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.action.SAVE", null, this,
                Radio264231_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264231_playlist.json");
        Radio264231_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the playlist file, passing the age limit; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.action.LOAD", null, this,
                Radio264231_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264231_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the audio service's state, position, now-playing text and error broadcasts into the
     * playback controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist; with
            // no service or no playlist, isPlayingPlaylist is false, so every action is dropped.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold the name of a PlaybackState constant; a missing name
                // or an unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing a new track, the title is taken from the service and the
                    // seek bar and time are reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads the position and restarts the one-second progress
                    // updater whenever the service reports playing.
                    case Playing:
                        refreshPlaybackUi();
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
                // Rows are redrawn after any state change, so the playing or paused mark on the
                // current row follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when absent; without a seek bar only the time text
            // is updated.
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty or missing text shows the no_track string; a real text is blanked while the
            // service is stopped, so a late broadcast does not bring back a stale title.
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A missing error message leaves the current title unchanged.
            if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Receives the manager's load, expand, save and error outcomes and replaces this activity's
     * playlist with the one left in the manager's static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This test has to run before the playlist field is replaced, because it compares
                // the service's list with the old playlist; a service that has no list at all also
                // counts as playing this one.
                boolean playingThis = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThis = true;
                }
                // Repeat mode carries over from the old playlist, defaulting to OFF; shuffle comes
                // from getPlaylistMode, so a saved preference overrides whatever the loaded file
                // holds.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null result from the slot leaves the current playlist, list and service
                // untouched.
                final Playlist newPlaylist = Radio264231_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

// update the playlist in the audio service
                    updateServicePlaylist(playlist);

// refresh the list view
                    refreshList();

// need to save current data to disk for consistency (playlist may have expanded)
                    savePlaylist();

                    // The service's list is set a second time here, even though
                    // updateServicePlaylist may have returned early for a list it took to be
                    // unrelated.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // After a reload while paused, blinking is restarted so the paused state stays
                    // visible.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                return;
            }
            // A missing or unusable file is answered by running a full expansion, which saves its
            // result when it is done.
            if ("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

// user has never run expander or playlist file has been deleted
// run the expander
                refreshPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, minus the save, since the expand request already asked
            // the manager to save after expanding; the progress is hidden even if no playlist came
            // back.
            if ("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThis = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio264231_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

// update the playlist in the audio service
                    updateServicePlaylist(playlist);

// refresh the list view
                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

// hide the action bar progress
                hideRefreshProgress();
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.ERROR".equals(action)) {

// get the status code if any...
                final String statusText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING changes the UI, by hiding the toolbar progress; the
                    // status text must name a PlaylistStatus constant or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
        }
    }

    // hands the new playlist to the audio service, keeping the current track if the service plays the same list
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list; a service that has no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {

            final Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.prepare();
                // At the call sites the playlist field already refers to newPlaylist, so a service
                // list that matches it skips the index search; a list that is not the same
                // playlist at all is left in the service untouched.
                if (!oldAudioServicePlaylist.matches(playlist)) {
                    if (!oldAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The new list's index must point at the service's current item. For example,
                    // if the service plays entry 4 and expansion inserts two entries before it,
                    // the old index no longer matches, indexOf finds the item at 6, and indexOfUri
                    // is tried if even that fails.
                    int newIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldAudioServicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list is never applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the service's state onto the new list lets the rows show playing or
                // paused without waiting for the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; both return without any further
     * work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

//////////////////////////
//
// Service Connection Data.
//
//////////////////////////

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested closes the gap
     * until then, so onStart and playTrack do not call bindService twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

// get the audio service from the binder
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

// get the audio service now playing text
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

// set playlist into audio service
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if(playlist.isSamePlaylist(oldPlaylist)) {

// get rid of the new playlist and use the old one
                        playlist = oldPlaylist;
                        audioService.playerType = 3;

// clear the "playlist changed" flag
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance too; otherwise the rows
                        // would keep showing the discarded copy.
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // As in refreshList, auto-play starts only when the service is stopped, or paused
                // on a different list.
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with the service paused on this same list mayPlay is false, so
                // reopening the screen does not restart playback; if the service is paused on some
                // other list, this one may start.
                final boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playingThis;

// if we need to play a song...
                if (autoPlayTrackIndex >= 0) {

// play it
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else {

// play the first track (if autoplay pending...once only)
                    if (autoPlayPending) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects,
     * along with loadingTask.
     */
    private boolean cacheBound;
    private TrackInfoLoader loadingTask;

//////////////////////////
//
// Cache Service Connection Data.
//
//////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

// get the cache service from the binder
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The cache file is selected before the load request is made, so the table named for
            // this activity loads into the selected file.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

// set the cache file for the cache service
            audioCacheService.selectFile("audio_cache.dat");

// check the cache state and load the cache table
            audioCacheService.requestLoad("Radio264231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Holds the last title passed to setTrackTitle, even when there is no title view; it is saved
     * across rotation and compared with the no_track text by the receivers.
     */
    String statusText;

    // toggles the time display while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time text and then flips statusVisible. Starting from
            // false, the first tick hides the text, the second shows it, and so on.
            if (timeCurrentView != null) {
                if (statusVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });
    private boolean statusVisible = false;

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stopping needs the time view, because the blink may have left it hidden; it is always made
     * visible again after the timer stops.
     */
    private void stopBlinking() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again here, because onStop clears the cached field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Updates the seek bar and time text from the service, then posts itself again one second
     * later while the service is playing, so it stops by itself once playback does. A position of
     * -1 shows "0:00"; refreshPlaybackUi removes pending copies before posting, so only one chain
     * runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

/////////////////////////////
//
// runtime permission support
//
/////////////////////////////

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The track to start once the service and playlist are both ready; -1 means none, and
     * onServiceConnected or refreshList clears it after one attempt.
     */
    private int autoPlayTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quickly repeated toggles replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Keys for the saved-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so renaming one loses that value on the next restore.
     */
    public static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    public static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String EXTRA_STATUS_TEXT = "StatusText";
    public static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These two keys are read from the launching intent rather than from saved state: a track
     * index to auto-play, and a flag that suppresses auto-play for launches from the notification.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

///////////////////////
//
// onSaveInstanceState
//
// Saves the current context for orientation changes
//
///////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending item is not written, and the missing key reads back as null, which means
        // no fetch was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View focusView = trackInfoView.findViewById(R.id.scrollview);
            if (focusView != null) {
                trackInfoScrollY = focusView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These three flags let a recreated activity rebuild the toolbar refresh item and its
        // progress state without asking the manager again.
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Created when the activity object is constructed, which the platform does on the main thread,
     * so runnables posted through it run on that thread; the task callbacks rely on this for their
     * dialog work.
     */
    private final Handler handler = new Handler();

//////////////////////////////
//
// playlist management support
//
//////////////////////////////

    int stationId = -1;

    /**
     * Seeds the manager's slot with a bare playlist carrying the path, modes and id, then sends an
     * EXPAND request that passes the resource ids as a backup, the file name and a
     * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
     * toolbar shows progress meanwhile.
     */
    private void refreshPlaylist() {

// do the refresh
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264231_PlaylistManager.class);

// set status
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264231/radio_playlist_1041433_437239_264231";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264231_PlaylistManager.setLoadedPlaylist(expander.build());

// set the resources (used if there's an exception and a backup is needed...
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264231_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264231_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264231_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264231_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264231_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

// update the menu
        updateRefreshMenu();
    }

///////////////////////
//
// action bar options
//
///////////////////////

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // tinting support

    private int themeColor = 0xdfffffff;
    /**
     * themeColor and accentColor are replaced by applyThemeColors; toolbarColor is set only when
     * onToolbarSwatchReady gets a real color.
     */
    private int toolbarColor;
    private int accentColor = 0xdfffffff;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

// create the menu
        final MenuInflater inflater = getMenuInflater();
        // The menu is inflated first, then items are pinned or removed depending on the share and
        // refresh flags.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

// remove the refresh button if not needed and save the refresh menu item for indeterminate progress
        if (needRefreshAction) {
            // The refresh item is kept so updateRefreshMenu and hideRefreshProgress can expand or
            // collapse its action view as a progress indicator.
            refreshMenuItem = menu.findItem(R.id.refresh);

 // see if it should be running
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion starts, so refreshList can
                // restore it when the expanded list arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264231");
                handled = true;
                break;
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text is built from the service's now-playing title, plus the stream
                // URI for a remote item; without a service track it comes from the playlist's
                // current item, and an empty result falls back to the station name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlaying;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Both shuffle items set the mode but leave handled false, so the base class also gets
            // the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent with the service's own stop action, so it
                    // works whether or not the service is playing this playlist.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled above goes to the base class, and its answer becomes the return
        // value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

//////////////////////////////////////
//
// shuffle and repeat mode management
//
//////////////////////////////////////

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

// if there's a playlist
        if (playlist != null) {

// set the playlist's mode
            playlist.shuffleMode = mode;
        }

// if there's an audio service
        Playlist audioServicePlaylist = null;
        // The mode is written to both the activity's playlist and the service's list, which can be
        // separate objects, and it is then stored under PREF_PLAYLIST_MODE, where getPlaylistMode
        // looks first.
        if (audioService != null) {

// get its playlist
            audioServicePlaylist = audioService.getPlaylist();
        }
// if there is a playlist
        if (audioServicePlaylist != null) {

// set the playlist's mode
            audioServicePlaylist.shuffleMode = mode;
        }

// save it for later
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is on disk before any toast appears or
                // another activity reads it.
                editor.commit();
            }
        }

// if the toast text was supplied
        if (toastText != null && toastText.length() > 0) {

// show it
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

// if there is a service
        if (audioService != null) {

// set the audio service mode
            audioService.setRepeatMode(mode);
        }

// if there is a playlist
        if (playlist != null) {

// set the playlist mode
            playlist.repeatMode = mode;
        }

// save it for later
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PREF_REPEAT_MODE in the same file as the shuffle mode.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
// if the toast text was supplied
        if (toastText != null && toastText.length() > 0) {

// show it
            showToast(toastText);
        }
    }

    private void saveListState() {

// save the current position for the list state
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, which means no row is fully
            // visible, is saved as 0, so the restore scrolls to the top.
            int focusedItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (focusedItemPosition == RecyclerView.NO_POSITION) {
                focusedItemPosition = 0;
            }
            // getPreferences uses a file private to this activity, separate from getPrefs;
            // refreshList reads LIST_INDEX_KEY back from the same file.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, focusedItemPosition);

// save the playlist state
                    if (playlist != null) {
                        // The playlist's player state must be non-null here, because its name is
                        // written without a check.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(final String message) {
        // A null or empty message shows nothing, and the shared Toast is created only the first
        // time one is shown.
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

////////////////
//
// track info task
//
////////////////

    private final String TITLE_PREFIX = "TITLE=";
    private final String ARTIST_PREFIX = "ARTIST=";
    private final String ALBUM_PREFIX = "ALBUM=";
    private final String YEAR_PREFIX = "YEAR=";

    private ImageButton playButton;

    /**
     * Applies the tags read from a file or URL to the info dialog. The pending item and task are
     * cleared at once, and all view work is posted through the handler.
     */
    public class TrackInfoCallback implements TrackInfoListener {

        /**
         * The activity whose fields are written and the item the tags were read for; neither is
         * replaced after construction.
         */
        private Radio264231 activity;
        private AudioItem item;

        public TrackInfoCallback(Radio264231 audioActivity, AudioItem itemToQuery) {
            activity = audioActivity;
            item = itemToQuery;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // The pending item and task are cleared before the post, so a new request can begin
            // even before the dialogs swap.
            if (activity != null && item != null) {
                activity.trackInfoItem = null;
                activity.trackInfoTask = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

// remove any previously created progress dialog
                            activity.removeDialog(DIALOG_GET_TRACK_INFO);
                            // A tag the file lacks, or a file that can't be read, gives "".
                            String title = info != null && info.title != null ? info.title : "";
                            String album = info != null && info.album != null ? info.album : "";
                            String artist = info != null && info.artist != null ? info.artist : "";
                            String year = info != null && info.year != null ? info.year : "";
                            // An empty tag title falls back to the playlist title; for example, a
                            // file with no title tag shows the item's own title from the playlist.
                            if (title.length() == 0) {
                                title = item.title;
                            }
                            String description = item.description;
                            if (description == null) {
                                description = "";
                            }
                            activity.trackInfoTitle = title;
                            activity.trackInfoAlbum = album;
                            activity.trackInfoArtist = artist;
                            activity.trackInfoYear = year;
                            // File tags carry no stream-status text, so that section stays empty
                            // and onPrepareDialog hides it.
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = description;

                            activity.showingTrackInfo = true;
                            activity.trackInfoScrollY = 0;
                            activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * These fields feed onPrepareDialog and are saved in onSaveInstanceState, so the info dialog
     * can be rebuilt with the same text after a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending; onCreate treats a restored non-null value as the progress
     * dialog having been open.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so cancelling the progress dialog, or destroying the activity, can cancel the running
     * task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by a read on another; isNewBadHtml
     * compares stream URIs against it.
     */
    volatile String lastBadHtml;

    private class StreamInfoCallback implements StreamInfoTask.TrackListener {

        private Radio264231 activity;
        private AudioItem item;

        public StreamInfoCallback(Radio264231 audioActivity, AudioItem itemToQuery) {
            activity = audioActivity;
            item = itemToQuery;
        }

        @Override
        public void onStreamInfo(final StreamInfo info) {
            // Stream results go through showTrackInfo, which builds the title and the listener
            // summary instead of file tags.
            if (activity != null && item != null) {
                activity.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(String url, int code) {
            // onStreamInfo follows with the empty info.
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
     * URI for a remote item, and wraps the result in the listening_to string. For example, title
     * "Song", album "A", artist "B" and no year give "Song (A, B)". With no title only the URI is
     * used, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

// clear the item and task pointers
        trackInfoItem = null;
        trackInfoTask = null;

// show the info in the UI

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String title = "";
                    String shoutcast = "";
                    String artist = "";
                    String album = "";
                    String year = "";

                    // Stream details are used only when info is a different object from the one
                    // StreamInfo.empty() returns; otherwise just the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {

// create metadata here
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the heading becomes the station title, a blank
                            // line, then the song; for example "Station", two line separators,
                            // "Song".
                            title = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line, using formatted string
                        // resources.
                        shoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    artist = "";
                    album = "";
                    year = "";
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; for example, with
     * lastBadHtml null and a URI "x" the result is true, and a null URI gives false.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        if (htmlUrl != null) {
            return !htmlUrl.equals(lastBadHtml);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated once and kept in trackInfoView, where onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll offset.
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later rotation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, clears the pending item and removes the
                        // dialog, so the next request creates a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its string is non-empty, and is removed from the
            // layout otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

// restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the fetcher by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask with an opened file descriptor, and anything else uses RemoteInfoTask;
            // each stores itself in trackInfoTask so it can be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI matches lastBadHtml is not queried again; the empty info
                    // is shown right away instead.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI; for example,
                        // folder "tracks" and URI "a.mp3" give "tracks/a.mp3", while a null or
                        // empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // in a posted runnable that runs after the current show call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info task with interruption and drops the service reference,
        // which the bound connection would otherwise keep alive.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void refreshList() {
        // Without a recycler nothing happens; the adapter is created on the first call, and later
        // calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264231));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

// restore the list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by saveListState, or to the top when nothing was
            // saved.
            final int index = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

// play the requested track if the service isn't busy with this playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is cleared even when the service was busy, so it is tried
                // only once.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The write-settings screen returns here; if the permission is now granted, the saved
        // ringtone request continues with the storage check, and otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing this activity's playlist; the title is
        // refreshed only while the title view is not cached, which playTrack arranges by clearing
        // it.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Pending copies of the updater are removed before one is posted, so
                            // repeated calls never start several one-second chains.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone; only a reported PHONE_TYPE_NONE
        // counts as no phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
    }

    /**
     * Stores the request and, once the user confirms, opens the system screen for granting this
     * package write-settings access; the answer arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

// save the request parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

// system will display a permission request
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionRequestIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionRequestIntent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(permissionRequestIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then checks the external-storage write permission: with a rationale it
     * confirms first, without one it asks the system directly, and the answer comes to
     * onRequestPermissionsResult. If the permission is already granted, the request code picks the
     * sound type and setRingtone runs at once.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {

// save the request parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

// explain the request first if the system asks for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

// display an educational UI
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio264231.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

// handle the system permission request dialog
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
// reset the pending request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

///////////////////////////
//
// local playlist support
//
///////////////////////////

    private Playlist playlist;

// layout support

    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int textColor) {
        // -1 means no vibrant color was found, so the controls background is left alone, but the
        // text color is still applied.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1 the text color is read from the toolbar theme when one is set; without a theme, the
     * previous themeColor stays. The accent color is derived from the theme, and the playback
     * icons, title and time text are all tinted with themeColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {

// no color given, take it from the toolbar theme
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = textColor;
            }
        }
        else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * refreshMenuItem is null until the options menu is built, and stays null when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private void updateRefreshMenu() {
        // Expanding the item's action view serves as the progress indicator; without a menu the
        // request is recorded, and onCreateOptionsMenu carries it out later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {

// make note to do it later if it happens that the activity is still being initialized
// such as on rotation
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // The pending flag is cleared even when there is no menu item, so a late menu build does
        // not start progress that is no longer wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private int lastRotation = -1;
    private boolean retainingInstance;

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a playlist exists and the service is playing the same
        // list; most UI updates are gated on this.
        final boolean result =
                (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // The permission callback carries only the request code, so the track comes from
                // pendingTrackIndex, saved when the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

// the user accepted, so call setRingtone()
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

// the user accepted, so call setRingtone()
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

// the user accepted, so call setRingtone()
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

// make sure the request code is reset
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and then cached; with no such view the text is
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * These views are found lazily on first use; onStop clears trackTitleView and seekBar so they
     * are looked up again after the activity returns.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void setTrackTitle(final String titleText) {
        // The text is stored first, so it is saved and compared even when no title view exists.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void playTrack(final int position) {
        // The playlist's index moves first, and the adapter is asked for the item at the same
        // position; no play request is sent without an item and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {

// play it!
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

// clear the "playlist changed" flag
            audioService.setAutoPlay(false);
            // The play request carries the track index as an extra and goes through startService,
            // so the service keeps running after this activity unbinds.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's title.
            trackTitleView = null;       // kick to start then refresh later...
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI when the binding completes.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

// see if we're really playing, otherwise make UI look like not playing
        playing = playing && isPlayingPlaylist();

// update the controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

/////////////////////
//
// click handling
//
/////////////////////

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264231");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264231");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the playlist's current index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
            // null mode counts as OFF.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

/////////////////////
//
// context menu handling
//
/////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

// create the menu
        if (playlist != null && playlist.isValidIndex(index)) {

// create the title for the context menu
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

// if available, add the get info...option first so it's always at the top
                final int menuVerticalOffset = 0;
                menu.add(GROUP_TRACK_INFO, index, menuVerticalOffset, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

// add options for set ringtone, notification, alarm, and share
            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices that report a phone.
                if (hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

// the item id holds the track index
        int id = item.getItemId();

        // An id of -1 carries no track, so it goes to the base class; every recognised group
        // returns true whether or not it acted.
        if (id != -1) {
            boolean played = false;
            switch (item.getGroupId()) {
                default:

// let base class handle it
                    return super.onContextItemSelected(item);
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; without it the request takes the
                        // settings detour and then continues with the storage check.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM_PERMISSION, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, id);
                        }
                        return true;
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // A missing item shows an error toast instead of opening a share
                            // chooser.
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying =
                                            getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting the pending item before showDialog lets onPrepareDialog find
                            // it and choose the fetcher.
                            trackInfoItem = audioItem;

// pop up a dialog while looking
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_PLAY:
                case 15:

// play
                    playTrack(id);
                    played = true;
                    break;
                case GROUP_PAUSE:
                    // Pause and stop apply only when the service plays this list and the chosen
                    // row is its current track; any other row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {

// make sure service is in correct mode
                        audioService.playerType = 3;

// make sure autoplay is off
                        audioService.setAutoPlay(false);

// pause
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {

// make sure service is in correct mode
                        audioService.playerType = 3;

// make sure autoplay is off
                        audioService.setAutoPlay(false);

// stop
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case GROUP_RESET:

// check if we're playing or if there is any progress saved...
                    if (audioService != null && playlist != null) {
                        boolean resetted = false;
                        // Resetting the current track stops playback and zeroes its saved
                        // progress; for any other row only the progress is zeroed, and that needs
                        // a connected cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {

// we are resetting the current service's track that must be playing or paused
                            audioService.playerType = 3;

// make sure not to set it to play
                            audioService.setAutoPlay(false);

// reset everything to the beginning
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                            }
                            resetted = true;
                        }
                        else if (audioCacheService != null) {

// reset the progress
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                            resetted = true;
                        }
// request a list update
                        if (resetted) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_STOP:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case GROUP_CACHE_START:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        // Downloads are queued only for downloadable items that are not live
                        // streams; without a connected cache service, the request goes out as a
                        // DOWNLOAD intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {

// let the service handle it
                                final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

// send the item to delete
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {

// let the service handle it
                                final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

// create a pending intent representing what to do automatically after the
// download is completed (in this case, play the downloaded song
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264231_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            }

// pack the pending intent into the play intent
                            final Intent loadIntent =
                                    Radio264231_PlaylistManager.createLoadIntent(this, "Radio264231_playlist.json");
                            // The embedded load intent lets the service reload this playlist from
                            // its file before playing, when it runs after the download completes.
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent intent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, intent);
                                }
                                else {

// if we have no service connected, start one up
                                    final Intent cacheIntent = new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    cacheIntent
                                            .putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                                played = true;
                            }
                            else {
                                // A null PendingIntent shows the service error and returns without
                                // logging a play.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
            }

            // Only the play and cache groups set played, so only those log an analytics play
            // event.
            if (played) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264231");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setRingtone(int trackIndex, int type) {

        // Checks in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and, for a ringtone, a phone; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

// ensure there's an active playlist
            if (playlist != null) {

// get the item in question
                final AudioItem item =
                    (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);
                if (item != null) {

                    if (item.type.isLiveStream()) {

// toast that we are unable to do the requested operation
                        Toast.makeText(Radio264231.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio264231.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, playlist folder and sound type travel to SetRingtoneService as
                    // intent extras; its result arrives at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int descriptionId;
        // Maps the three RingtoneManager types to their string resources; any other type throws
        // IllegalArgumentException, and setRingtone passes only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descriptionId);
    }

///////////////////////
//
// start/stop activity
//
///////////////////////

    @Override
    protected void onStart() {
        super.onStart();

// get the player type from the podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

// bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Binds with the START action and the player-type extra; the requested flag blocks a
            // second bind until onStop clears both flags.
            serviceBindRequested = true;
            final Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

// Set up a listener for audio service notifications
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

// Set up a listener for ringtone setter service notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

// Set up listener for playlist loading and expanding
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

// get the audio service now playing text
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

// save the expanded playlist
        if (playlistExpandable && !Radio264231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

// cancel any cache tasks
        if (cacheTask != null) {
            // A running cache task is cancelled with interruption, so it does not keep touching
            // the playlist after the activity stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

// unbind from the audio service
        if (serviceBound) {
            // Both flags are cleared on unbind, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

// disconnect any outstanding receivers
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

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        if (seekBar != null) {
            // The updater is removed from both views, since it may have been posted on either one.
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

// forget data which need to be retrieved from the ui
        trackTitleView = null;
        seekBar = null;

// hide the progress bar in case it was running
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // On return, an expandable playlist is re-expanded when the manager's status is EXPANDED,
        // or reloaded with a one-day age limit (1000 * 60 * 60 * 24L ms) when it is SAVED.
        super.onRestart();

// if the playlist is expandable, check if we need to reexpand it
        if (playlistExpandable) {
            AdManager.refresh();

// get the current playlist status
            final PlaylistStatus status = Radio264231_PlaylistManager.readStatus(this);

// if it's been expanded, refresh the list
            if (status == PlaylistStatus.EXPANDED) {

                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {

// it's saved, reload it
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    // CONSTANTS

    private static final String PACKAGE_NAME = "com.dalroren.radio.al.alam";

    // dialog ids

    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * branch on them, so the two must differ.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    // request codes

    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The first three codes are used both as permission request codes and as the selector in
     * requestRingtonePermission and onRequestPermissionsResult; REQUEST_WRITE_SETTINGS marks the
     * settings-screen result.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // preference keys

    private static final String PREFS_PACKAGE_NAME = PACKAGE_NAME + ".AudioActivity";

    /**
     * The shuffle and repeat keys live in the getPrefs file; the list index, player state and
     * current track keys live in the activity's own preferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

//////////////////////////////
//
// ContextMenu support data
//
//////////////////////////////

    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Group ids carried by context-menu items; onContextItemSelected switches on them, so each
     * value must be unique.
     */
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_CACHE_START = 12;
    private static final int GROUP_CACHE_STOP = 13;
    private static final int GROUP_CACHE_DELETE = 19;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    // PlayerType data

    private static final String EXTRA_PLAYER_TYPE = "com.dalroren.radio.al.alam.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.dalroren.radio.al.alam.extra.TRACK_INDEX";

    // AsyncTask

    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's entries with the files on disk and with what the service is
     * playing, in the background; it returns whether anything changed, and onPostExecute then
     * redraws the rows. Its activity field must be set before execute, because doInBackground
     * reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio264231 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result = false;
            // Without a playlist and a connected cache service, there is nothing to reconcile, so
            // the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {

// check if wifi is enabled
                final boolean wifi = NetworkState.isWifi();
                // Downloads that are waiting are sent to the downloader only when NetworkState
                // reports that downloads are allowed.
                final boolean connected = NetworkState.isDownloadAllowed();

// if the playlist is the same as the audio service...
                if (activity.audioService != null) {

// see if the passed in playlist is in fact playing
// then if playing, capture the current audio item
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem =
                        (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

// for each file url in passed in list...
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends it
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); ++i) {

// get the cache item
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);

                            // An entry flagged cached whose file cannot be confirmed is unflagged;
                            // a DOWNLOADED entry becomes cached when its file exists, and is reset
                            // to NONE when it does not.
                            if (activity.audioCacheService.isAvailable(path)) {

// get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

// if the cached flag is set...
                                if (cacheItem.cached) {

// make sure the file exists
                                    boolean fileExists = (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

// if the file does not exist, but the cache thinks it does
                                    if (!fileExists) {

// fix up the cache item
                                        activity.audioCacheService.markCached(path, false);

// refresh the playlist display after we're all caught up
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

// check that the downloaded file exists
                                    boolean fileExists = (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

// if the file does exist, mark it as cached as well
                                    if (fileExists) {

// set it to cached
                                        activity.audioCacheService.markCached(path, true);
                                    }
                                    else {

// set it to none
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

// refresh the playlist display
                                    result = true;
                                }

// send queued items to the downloader, stop items that are no longer playing
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // A queued entry is handed to the downloader; an entry still
                                // marked PLAYING or STREAMING that is no longer the service's
                                // current track becomes STOPPED.
                                if (connected && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left unchanged in any other
                            // state.
                            if (playing && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                }
                else {

// playlist is not playing audio service
                    final int size = activity.playlist.size();
                    // With no service bound, only the file checks run, because no row can be
                    // playing.
                    for (int i = 0; i < size && !isCancelled(); ++i) {

// get the cache item
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;

                            if (activity.audioCacheService.isAvailable(path)) {

// get the cache item
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

// if the cached flag is set...
                                if (cacheItem.cached) {

// make sure the file exists
                                    boolean fileExists = (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

// if the file exists...
                                    if (fileExists) {

// done with this item...
                                        continue;
                                    }

// but if the file does not exist, but the cache thinks it does
                                    activity.audioCacheService.markCached(path, false);
                                }
                                else {
                                    // Entries that are neither cached nor DOWNLOADED are skipped
                                    // without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

// check that the downloaded file exists
                                    boolean fileExists = (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

// if the file exists...
                                    if (fileExists) {

// set it to cached
                                        activity.audioCacheService.markCached(path, true);
                                    }
                                    else {

// set it to none
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

// refresh the playlist display
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            // A cancelled task never touches the list; otherwise the adapter is refreshed only
            // when some entry changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {

// force the list adapter to refresh
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
