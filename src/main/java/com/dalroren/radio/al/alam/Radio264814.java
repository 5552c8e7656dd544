/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService through intents. onCreate either builds the playlist from resource arrays at once
 * or asks Radio264814_PlaylistManager to load or expand it, and PlaylistManagerReceiver later
 * installs the result and syncs it with the service. onStart binds the service and registers three
 * local receivers, and onStop undoes each of these, so the playlist, audioService and the UI views
 * are shared state that the callbacks read in between. Row context menus lead to track-info
 * dialogs fed by background tasks, a two-step permission flow for ringtone, notification and alarm
 * sounds, sharing, and download-cache actions.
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

public class Radio264814 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Set as the expander id in onCreate and expandPlaylist, but in both places the class name is
     * assigned to the same field a few lines later, so the built playlist carries the class name
     * as its id.
     */
    private static final String playlistId = "Radio264814/radio_playlist_1041433_437239_264814";

    /**
     * Codes 1 to 3 are passed to requestPermissions and come back in onRequestPermissionsResult,
     * where they map to ringtone types 1, 2 and 4. Code 50 is used only with
     * startActivityForResult for the system write-settings screen, so the two sets of codes never
     * meet in one callback.
     */
    private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM = 3;
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed-dialog mechanism: showDialog builds each dialog once through
     * onCreateDialog and calls onPrepareDialog on every show, and removeDialog drops the instance
     * so that the next showDialog rebuilds it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialState = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     * isParentReachable is its only caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a primary color other than -1. It is then used
     * as the background of the music controls bar.
     */
    private int toolbarColor;

    // Station id used for the share text:
    int stationId = -1;

    // Broadcast receivers:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and nulled in onStop, so a receiver is never registered twice on the
     * LocalBroadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Cancelled and cleared in onStop, so a sync still running when the activity goes to the
     * background stops at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheTaskListener;

    /**
     * Root of the track-info dialog layout. onPrepareDialog fills its fields on each show, and
     * onSaveInstanceState reads the scroll offset from it while the dialog is open.
     */
    private View trackInfoView;
    /**
     * Restored from the saved state and applied in a posted runnable, so the scroll happens after
     * the dialog has laid out its text. Every fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation onCreate treats a non-null value as a recovered request and
     * reloads the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled, and nulled by the result
     * paths once info arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info came back null or empty. isNewHtml compares against
     * it so that the next request for that stream shows empty info at once without fetching again.
     * Volatile makes a write from the listener callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced through Radio264814_PlaylistManager rather than built in
     * memory. It decides whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Allows playback of track 0 once the service and playlist are both ready. It is true only on
     * a fresh launch that did not come from the notification, and is cleared after the first
     * attempt.
     */
    private boolean autoPlay;
    /**
     * Set when the activity is torn down for a configuration change and reset in onPause.
     */
    private boolean retained;
    boolean showingTrackInfo;
    /**
     * -1 in both fields means no permission request is in flight. They carry the action and row
     * across the permission dialogs, the system settings screen and the result callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item holding the refresh action view. It stays null until onCreateOptionsMenu runs with
     * needRefresh set.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it as soon as refreshItem is available. It is saved across
     * recreation.
     */
    private boolean startProgress;
    /**
     * Whether the refresh menu item is kept. It is true only for playlists that the playlist
     * manager expands.
     */
    private boolean needRefresh;

    /**
     * Activity-side playlist. When the service already plays the same logical list,
     * onServiceConnected swaps in the service's instance so both sides share one cursor and state.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart. The intents below pass player type 3 rather than
     * this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected. It is not cleared on disconnect or in onStop, so most users test
     * it and isPlayingThisPlaylist before acting.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The download menu actions fall back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Reassigned by applyThemeColor, which onCreate calls with -1 to take the colors from the
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound once connected. Together they keep
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none, and it is reset to -1 after the first attempt so recreation does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Flips on every blink tick. Its value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkState = false;

    // Handler object for running frequent tasks on the UI thread:
    private final Handler handler = new Handler();

    /**
     * The timer runs this runnable on each tick. While paused the time text alternates between
     * visible and invisible, and stopBlinking stops the timer and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Inflates the options menu and then trims it. The share action is pinned to the toolbar when
     * shareVisible is set and removed otherwise. The refresh item is kept only when needRefresh is
     * set, and if a refresh was requested before the menu existed (startProgress), its animation
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is nulled when the item is removed, so startRefreshAnimation falls back to
        // setting startProgress rather than touching a menu item that is gone.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater, passing true as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list scroll position and the playlist's player state and index before the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    /**
     * Runs only for manager-backed playlists. A status of EXPANDED triggers a fresh expansion and
     * returns. SAVED reloads the saved file with a one-day maximum age (86400000 ms). Any other
     * status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio264814_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the running info task so its listener does not post dialogs into a destroyed
     * activity, and drops references to the pending item and the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches control-bar clicks by view id. Play hands the activity's playlist to the service
     * and starts its play action at the playlist's current index, or at 0 with no playlist.
     * Previous and next go to the service only when it plays this playlist. Otherwise they just
     * move the local cursor and redraw the rows, so nothing starts playing.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Does nothing while the service is not yet connected, since the action string and target
        // class both come from the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264814");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another list, the cursor moves locally. A later play then
            // starts from the new position.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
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
            // Toggles between the two modes, reading the current mode through getShuffleMode so
            // that a value saved in preferences wins over the playlist's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or null
            // mode counts as OFF, so the first tap there selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Applies the mode to the activity's playlist and to the service's playlist (the two may be
     * the same object), then stores its name in the audio preferences so getShuffleMode returns it
     * on later launches. Menu callers pass null text to suppress the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist can be null before anything has been handed to it, hence the
        // separate check.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Preferences take precedence, then the playlist's mode, then the service's, then SEQUENTIAL.
     * A stored name that no longer matches an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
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
     * Like setShuffleMode, but the service receives the mode through its own setter rather than a
     * field write on its playlist. The name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which savePosition and refreshList
     * use for the list index and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position:
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, so newPlaylist and playlist are the same
        // object here. The index is carried over only when the service holds a different instance
        // of the same logical playlist. If the service's list is another playlist, the method
        // returns before handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index still points at its current item it is reused.
                    // Otherwise the current item is searched in the new list by item and then by
                    // URI. For example, an item that moved from index 3 to 5 is found at 5. An
                    // index that stays -1 fails isValidIndex and leaves the new list's cursor
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list so that savePosition
                // persists the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks reachability of the parent activity with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored. Otherwise the track plays
     * and a Play event is logged.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264814");
    }

    /**
     * Each entry uses the row index as its item id and an action from ContextMenuGroups as its
     * group id, which is how onContextItemSelected recovers both. An invalid index produces an
     * empty menu. The ringtone entry appears only on devices that report a phone type.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroups.TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without telephony cannot ring, so setRingtone also refuses ringtone type 1
            // there.
            if (ringtoneEnabled && isCellularNetwork()) {
                menu.add(ContextMenuGroups.SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroups.SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroups.SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroups.SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * complete marks the item as handled here. When it is false, the superclass also gets the
     * item, which covers the shuffle cases, unknown ids, and repeat changes while there is no
     * playlist.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean complete = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
                break;

            // The null text suppresses the toast that the control-bar toggle shows.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                complete = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                complete = false;
                break;

            case R.id.repeat_mode_all:
                complete = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    complete = true;
                }
                break;

            case R.id.repeat_mode_single:
                complete = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    complete = true;
                }
                break;

            case R.id.repeat_mode_off:
                complete = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    complete = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                complete = true;
                break;

            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264814");
                complete = true;
                break;
            }
            // Builds the share text in priority order: the service's now-playing text (skipped
            // when it equals the no-track message), plus the URI when the item is downloadable,
            // then the playlist's current item, then the station name. For example, "Song X" on a
            // downloadable item yields the listening-to string for "Song X", a space, then its
            // URI.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isDownloadable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                // Falls back to the station name for stationId when neither source produced any
                // text.
                if (nowPlayingText.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    nowPlayingText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                complete = true;
                break;
            }
            default:
                complete = false;
                break;
        }
        return complete || super.onOptionsItemSelected(item);
    }

    // Create dialogs:
    @SuppressWarnings("NullableProblems")
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info dialog wraps the inflated layout, and both OK and cancel clear
        // showingTrackInfo so the saved state records it as closed. The progress dialog is
        // indeterminate, and cancelling it cancels the task and removes the dialog so that the
        // next request builds a fresh one.
        Dialog dialog = null;
        ProgressDialog progressDialog;
        AlertDialog.Builder builder;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each field from the trackInfo strings and hides the heading,
     * divider and text of every empty one. For the progress dialog, this is where the fetch
     * starts: showDialog(DIALOG_GETTING_TRACK_INFO) both shows the spinner and launches the task
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == DIALOG_TRACK_INFO) {
            // Skips filling when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!(showingTrackInfo && (trackInfoView != null))) {
                return;
            }
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
            }
            else {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
            }
            else {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
            }
            else {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
            }
            else {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The description scroll offset is restored in a posted runnable because the
                    // ScrollView has no content height until after layout, and scrolling earlier
                    // would be clamped to 0.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // With no pending item there is nothing to fetch. The removal is posted so that it
            // runs after the current showDialog call has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams fetch stream status with StreamInfoTask unless the URL matches
            // lastBadHtml, in which case empty info is shown straight away. An empty result
            // records the URL, so a second request for the same dead stream skips the network.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                        @Override
                        public void onStreamInfo(StreamInfo streamInfo) {
                            if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, streamInfo);
                        }

                        @Override
                        public void onError(String url, int code) {
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamInfo.empty());
                return;
            }

            // Non-stream items use TrackInfoListener, which fills artist, album and year from the
            // tag data with blank stream text. It posts to the handler so the dialog changes run
            // on the UI thread.
            pendingItem = item;
            TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo trackInfo) {
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                                trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                                trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            // Asset paths are prefixed with the playlist folder when it is non-empty. A playlist
            // still loading (null) counts as no folder. If the file cannot be opened, empty info
            // is shown.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;
                try {
                    String url = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    if ((folder != null) && !"".equals(folder)) {
                        url = folder + "/" + url;
                    }
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Items that are neither live streams nor assets are read from their URI by
            // RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    /**
     * Clears the in-flight state at once, then posts the dialog swap to the handler, which is
     * created on the UI thread at field initialisation, because callers may run on a background
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title gains the song on a separate paragraph. For example,
     * "Station" and "Artist - Song" give "Station", a blank line, then "Artist - Song". The stream
     * text lists status (online when status is non-zero), listeners, peak, maximum and bitrate on
     * five lines. Artist, album and year are blank for streams.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + sep + sep + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL returns false, so an item without a URI is treated like a known dead stream and
     * shows empty info without fetching.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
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
        return getString(R.string.Radio264814_activity_title);
    }

    /**
     * Checks in order: external storage is mounted, the item is not a live stream, and ringtone
     * type 1 is not requested on a device that reports no phone type. It then hands the item, the
     * playlist folder and the type to SetRingtoneService. Each refusal shows a toast naming the
     * sound type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellularNetwork() && (ringtoneType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three types used in this class (1 ringtone, 2 notification, 4 alarm) to display
     * names. Any other value throws IllegalArgumentException, so a new type must be added here
     * first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lazily creates the shared Toast with empty text and then swaps in the new text. Null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reloads the content ad into the same layout slot that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventPrefix() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * A primary color of -1 means the swatch has none, so the controls bar keeps its background.
     * The accent is passed on to applyThemeColor, where -1 falls back to the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A new color swatch was generated for the toolbar drawable; apply it:
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * -1 takes the primary color from the toolbar theme. If no theme is found, primaryColor keeps
     * its previous value. The accent is derived from the theme, using primaryColor as the
     * fallback. The play, pause and stop icons are tinted and the title and time texts are colored
     * with the primary color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // Recover theme colors from resources:
            int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultThemeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs in this order: inflate the control bar, wire the buttons, set up the list, restore the
     * saved state, then pick a playlist source. The source depends on the restored flags, because
     * a showing or recovered info request forces a playlist reload with a zero maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264814_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of replacing
            // it with an id set on the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, which lets it
        // skip a relayout of itself on each adapter update.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean recovered = false;
        // The key names must stay identical to those in onSaveInstanceState, including
        // LastBad7Html. A non-null pending item marks a request interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                recovered = true;
            }
            trackInfoTitle         = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum         = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist        = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear          = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription   = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY       = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText             = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation, such as an error message, before
            // any service broadcast arrives.
            if (statusText != null) {
               setTrackTitle(statusText);
            }
            startProgress          = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh            = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Launch extras count only on a fresh start, so rotating the screen does not restart
            // playback. Coming from the notification disables autoplay as well.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = ((savedInstanceState == null) && !fromNotification);

        // Proceeds only when the manager is idle. An expandable playlist loads from its saved
        // file, with a zero maximum age when an info dialog is pending and one day otherwise. Any
        // other playlist is built in memory from the four resource arrays and shown immediately.
        if (!Radio264814_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264814_track_types, R.array.Radio264814_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showingTrackInfo || recovered ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistId;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio264814_track_files,
                        R.array.Radio264814_track_titles,
                        R.array.Radio264814_track_descriptions,
                        R.array.Radio264814_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy and its result will arrive as a broadcast. Only a fresh start
            // recomputes the flags, since recreation already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264814_track_types, R.array.Radio264814_track_files);
                needRefresh = playlistExpandable;
            }

            // startRefreshAnimation may only set startProgress here, because the menu usually does
            // not exist yet during onCreate.
            if (Radio264814_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume "rocker" should adjust the music volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation in the field.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme's colors until a toolbar swatch arrives through onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * index saved by savePosition (0 if none). Autoplay needs a connected service. The launch
     * track wins over track 0, and either plays only when the service is stopped or paused on a
     * different list. For example, a service paused on this same list is left paused.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio264814);
            recycler.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not the track played, so the launch index applies at most
                    // once.
                    autoPlayTrack = -1;
                }
                else {
                    if (!autoPlay) {
                        // autoPlay is already false here, so skipping the reset below changes
                        // nothing.
                        return;
                    }
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                autoPlay = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist while keeping the previous repeat
     * mode and the preferred shuffle mode, then sync it with the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR for ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would involve the new list. It is true when the service has no list
                // or the same logical list, and false when the service is not connected.
                boolean sameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264814_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded playlist is saved back right away, while an expanded one relies on
                    // the SAVE_AFTER_EXPANDING extra sent with the expand request.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restores blinking if the newly installed list is the one the service has
                    // paused on.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio264814_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every service broadcast unless the service plays this activity's playlist, so another
     * list's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button, stops blinking and zeroes the time. Stopped
                // clears progress and blanks the title unless it already reads the no-track
                // message. Playing refreshes the now-playing text. Paused shows play and starts
                // blinking. The rows are redrawn afterwards so they reflect the new state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do at present
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll offset is captured only while the info dialog is open. Otherwise the key is
     * absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, unless a bind is already
     * done or pending. The three receivers listen on the local broadcaster for service, ringtone
     * and playlist-manager events. The final updateNowPlaying acts only when audioService is set
     * and plays this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, and unregisters all three receivers. The cached view fields are nulled
     * so that setTrackTitle and resetProgress look them up again, and a null trackTitle also lets
     * updateNowPlaying refill the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        // The progress runnable may be queued on either view, depending on which one posted it, so
        // both are cleared.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressRunnable);
        }

        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, into the activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so it is
     * in place whenever the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.action.SAVE", null, this, Radio264814_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264814_playlist.json");
        Radio264814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares logical playlists with isSamePlaylist rather than object identity, so a reloaded
     * copy of the same list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An unavailable TelephonyManager counts as cellular. PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 (M) writing system settings needs the special permission that the user grants on
     * the system screen. Earlier versions grant it at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A path is available only when the cache service is bound, the path is non-empty and the
     * resolved file exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The item id holds the row index and the group id the action, as set in
     * onCreateItemContextMenu. Every case that breaks out still returns true at the end, so only
     * id -1 and unknown groups reach the superclass.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog leads to onPrepareDialog, which starts the fetch for this
                        // pending item.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case ContextMenuGroups.SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Two steps: the write-settings permission first (or the dialog that leads to
                    // the system screen), then the storage permission in handleStoragePermission.
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemIndex);
                        return true;
                    }
                    requestSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemIndex);
                    return true;
                }
                break;

            case ContextMenuGroups.SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                        return true;
                    }
                    requestSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                    return true;
                }
                break;

            case ContextMenuGroups.SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemIndex);
                        return true;
                    }
                    requestSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemIndex);
                    return true;
                }
                break;

            // Shares the row's formatted text. When that is empty it shares the station name
            // through the same listening-to string.
            case ContextMenuGroups.SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                nowPlaying = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case ContextMenuGroups.TRACK_PLAY:
            case ContextMenuGroups.TRACK_RESUME:
                playTrack(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264814");
                return true;

            // Pause and stop act only on the row that is the current track of the list the service
            // plays. Autoplay is turned off so the service does not move on to another track.
            case ContextMenuGroups.TRACK_PAUSE:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case ContextMenuGroups.TRACK_STOP:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // The PLAY intent is wrapped in a PendingIntent that the cache service fires once the
            // download completes, and a second PendingIntent lets the service reload the playlist
            // file. Each gets its own request code because Android ignores extras when matching
            // PendingIntents, so a reused code with an equal intent would return the older one.
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String label = audioItem.title;
                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264814_PlaylistManager.getPrefix());
                        if ((label != null) && !label.isEmpty()) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", label);
                        }

                        // If the service is destroyed, we need to reload the playlist:
                        Intent reloadIntent = Radio264814_PlaylistManager.createLoadIntent(this, "Radio264814_playlist.json");
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the download request and the autoplay
                            // PendingIntent go to AudioCacheService as an intent through the
                            // application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264814");
                        return true;
                    }
                }
                break;

            // Queues the download without autoplay, either directly on the bound service or
            // through a DOWNLOAD intent.
            case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent;
                            intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case ContextMenuGroups.CANCEL_PENDING_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Stopping the current track also resets its saved progress to 0. For any other row
            // only the progress is reset, which needs the cache service. The rows are redrawn only
            // when something was reset.
            case ContextMenuGroups.TRACK_STOP_JUST_IT:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // Don't restart the item where it stopped next time
                            audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case ContextMenuGroups.REMOVE_CACHE_ENTRY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Maps the permission codes back to types 1, 2 and 4, using the row stored by
     * handleStoragePermission. An empty grantResults array, which Android delivers when the
     * request is interrupted, does nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the system write-settings screen re-runs the storage step for the remembered
     * row when the permission is now granted, and otherwise forgets the request.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Remembers the action and row before showing the explanation. OK opens the system screen for
     * this package with REQUEST_ACTION_MANAGE_WRITE_SETTINGS, and cancelling or dismissing clears
     * the pending fields.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then asks for storage permission, showing an explanation first when
     * Android suggests a rationale. If the permission is already granted, the sound is set at
     * once. For example, REQUEST_WRITE_PERMISSION_FOR_ALARM (3) calls setRingtone with type 4,
     * after which the pending fields are cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses pendingRequestCode because the dialog callback runs later,
                                // when the method's parameters are no longer available.
                                ActivityCompat.requestPermissions(Radio264814.this, permissions, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                    setRingtone(itemIndex, 1);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
                    setRingtone(itemIndex, 2);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_ALARM:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back-button
     * dismissal goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Group ids for context-menu entries. onContextItemSelected switches on these values, so each
     * must be unique.
     */
    private static final class ContextMenuGroups {
        private static final int SET_RINGTONE              = 1;
        private static final int SET_NOTIFICATION          = 2;
        private static final int SET_ALARM                 = 3;
        private static final int SHARE                     = 4;
        private static final int TRACK_INFO                = 6;
        private static final int DOWNLOAD_AND_PLAY         = 11;
        private static final int DOWNLOAD                  = 12;
        private static final int CANCEL_PENDING_DOWNLOAD   = 13;
        private static final int TRACK_PLAY                = 14;
        private static final int TRACK_RESUME              = 15;
        private static final int TRACK_PAUSE               = 16;
        private static final int TRACK_STOP                = 17;
        private static final int TRACK_STOP_JUST_IT        = 18;
        private static final int REMOVE_CACHE_ENTRY        = 19;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, subject to the given maximum age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED outcomes.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.action.LOAD", null, this, Radio264814_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264814_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Places an expander-built playlist in the manager's slot, then passes the four resource array
     * ids so the manager can expand the tracks and save the result. The refresh animation runs
     * until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264814_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio264814_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264814_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264814_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264814_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264814_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264814_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With no refresh item yet, startProgress is set instead, and onCreateOptionsMenu starts the
     * animation later. With an item, the flag is cleared because the animation is already running.
     */
    private void startRefreshAnimation() {
        boolean alternative;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            alternative = false;
        }
        else {
            alternative = true;
        }
        startProgress = alternative;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Forces the time text visible after stopping, so a blink that was in its hidden phase does
     * not leave it invisible. Nothing happens before the text view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrent != null)) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar lazily because onStop nulls it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceBound is set even if the reference yields null, so the later checks still
            // test audioService.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same logical list, the activity
                // adopts the service's instance so both share one cursor and state. If the
                // service's list is null or empty, it receives the activity's list. A different
                // non-empty list is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index passed in the launch intent takes priority over autoplaying track
                // 0. Both flags are cleared so playback starts at most once per launch. As in
                // refreshList, playback starts only when the service is stopped, or paused on a
                // different list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected before the per-playlist cache data is requested.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264814_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Also drops the info loader listener held in cacheTaskListener.
            cacheBound = false;
            cacheTaskListener = null;
        }
    };

    /**
     * Keeps the text in statusText, which is saved across recreation and compared against the
     * no-track message by the receivers. The view is looked up again whenever onStop or playTrack
     * has nulled it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, so the list handed to the service already points at the
     * track. The item comes from the adapter, so nothing plays while the list has no adapter.
     * Nulling trackTitle lets updateNowPlaying refill the title. When unbound, the same intent is
     * used to bind, and the connection callback takes over from there.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            trackTitle = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Play and pause swap visibility and only show pause when playback is for this playlist. The
     * stop button is left untouched.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is refreshed only when trackTitle
     * was nulled. A position of -1 shows 0:00. Any queued progress runnable is removed before one
     * is posted a second ahead, so the ticks never run twice per second.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrent != null)) {
                    timeCurrent.removeCallbacks(progressRunnable);
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Update the seekbar dragger periodically while audio is playing:
    private Runnable progressRunnable = new Runnable() {
        // While playing, reschedules itself every second on the seek bar if one is held, otherwise
        // on the time text. It stops rescheduling once playback stops, and a position of -1 shows
        // 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Appends whichever of artist, album and year are present in parentheses. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A downloadable item gets a space
     * and its URI added. With no title the URI is used. The result is always wrapped in the
     * listening-to string, even when it is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isDownloadable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state:
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through it from a background thread.
         */
        Radio264814 activity;

        /**
         * With the service connected, each playlist entry's cache record is reconciled with the
         * disk and the network, stale PLAYING or STREAMING marks are stopped, and the current
         * item's record follows the player. Without the service, only the disk and network
         * reconciliation runs. The loop ends early when the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against an empty
                    // item, so the current-item update below does not run.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int numChecked = 0; (numChecked < count) && !isCancelled(); ++numChecked) {
                        AudioItem item = activity.playlist.getItem(numChecked);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean match = item.isSameAs(current);

                        // Check for and correct any inconsistencies between download and cache status:
                        if (activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only when on Wi-Fi and the file
                                // exists. For example, a cached entry whose file was deleted is
                                // unmarked.
                                if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.markCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are queued for download again only when NetworkState
                            // allows downloads, and only for downloadable items that are not live
                            // streams.
                            if (mobile && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !match)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && match) { // ensure that current item is updated, in case it's changed
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    // A current item that is neither playing nor paused keeps its
                                    // record unchanged.
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Check for and correct any inconsistencies between download and cache status:
                    int count = activity.playlist.size();
                    for (int numChecked = 0; (numChecked < count) && !isCancelled(); ++numChecked) {
                        AudioItem item = activity.playlist.getItem(numChecked);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.markCached(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.markCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Reports whether any record changed, so onPostExecute redraws the list only when
            // needed.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or a missing list skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
