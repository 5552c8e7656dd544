/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The
 * playlist is either built at once from resource arrays or requested from
 * Radio264108_PlaylistManager with LOAD, EXPAND and SAVE service intents. The manager answers with
 * local broadcasts, which PlaylistManagerReceiver applies and copies to the service through
 * syncPlaylist; AudioServiceReceiver turns playback broadcasts into title, time and button
 * updates. Ringtone, notification and alarm choices go through write-settings and then storage
 * permission steps, and pendingRequestCode and pendingTrackIndex carry the choice across those
 * asynchronous results. onStart binds and registers the receivers, and onStop unbinds, unregisters
 * and stops the blink and progress timers, so UI updates only run while the activity is started.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener that AudioListAdapter calls back for each row.
 */
public class Radio264108 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEvent() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passed to StationNames.getName to build the share text when no track text is available; it
     * starts at -1 and nothing in this class assigns it.
     */
    int stationId = -1;
    /**
     * trackInfoTitle through trackInfoDescription hold the text for track info dialog 2.
     * showTrackInfo or the TrackInfoListener fills them, onPrepareDialog reads them, and they
     * survive rotation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for progress dialog 3. Callbacks compare against it, so
     * a result that arrives after it was cleared or replaced is ignored; it is saved as
     * "GettingTrackInfo" so the fetch restarts after rotation.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed, and it is cleared whenever a result is shown.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * URL of the last live stream whose info request failed; isNewBadHtml compares against it so
     * that URL is not fetched again. It is volatile because task callbacks write it and the Java
     * memory model then makes the write visible to every thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up. It is cleared by OK or cancel and saved so that onCreate can pick
     * a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, read from its scroll view at save time and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, even when no view was found; it is saved and restored, and
     * the state receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It must
     * survive the trip through the settings screen or the permission dialog, so it lives in a
     * field rather than a local.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; -1 when nothing is pending. Both are
     * always reset together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Before Android M there is no per-app write-settings grant, so the result is true; from M on
     * it is whatever Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                canWrite = true;
            }
            else {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * First step of the ringtone flow when system settings are not writable. It records the
     * request, then asks for confirmation; OK opens the system write-settings screen and
     * onActivityResult resumes with requestStoragePermission once access exists.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes - request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry rather than on the general list.
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                // Request code 50 is what onActivityResult matches to know the
                                // user is returning from this screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing on refusal keeps a later settings or permission result
                                // from acting on a choice the user backed out of.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button counts as a refusal.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow. Without the storage grant it either explains first or asks
     * directly, and the answer reaches onRequestPermissionsResult under the same code 1–3; with
     * the grant already in place it sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Check for permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has denied the request before, so the
            // app's explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes - request permission
                                        ActivityCompat.requestPermissions(Radio264108.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // We don't need to display the rationale so request now
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type, e.g. code 2 becomes
            // TYPE_NOTIFICATION for the item at position; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action has run, so the pending pair is cleared to keep a later callback from
            // repeating it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; every use checks
     * it for null because the binding finishes asynchronously.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while the first
     * connection is still on its way; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * These three flags gate the ringtone, notification and alarm menu entries and their handling.
     * All start false, so onCreateItemContextMenu adds none of them unless something sets them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action with an icon or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * The control buttons are looked up lazily and looked up again wherever they are still null,
     * because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Stays null unless the state receiver finds a seekbar view; progressUpdater and the position
     * handler then fall back to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Phase of the blink; each tick shows the time text when it is true and hides it when it is
     * false, then flips it.
     */
    private boolean statusBlinking = false;
    /**
     * Makes the time text blink while playback is paused. It starts on a Paused state or a
     * reconnect while paused, and it stops on any other state or in onStop, where the text is
     * forced visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(statusBlinking ? View.VISIBLE : View.INVISIBLE);
                statusBlinking = !statusBlinking;
            }
        }
    });

    /**
     * A Handler made with no looper argument is tied to the thread that creates the activity,
     * which is the main thread, so runnables posted from info task callbacks touch views there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * is used once, by whichever of onServiceConnected or refreshPlaylistView sees both a playlist
     * and a service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification; starts track 0 the same
     * one-time way when no specific track was asked for.
     */
    private boolean autoPlayPending;

    /**
     * Set when the framework asks to retain an instance across a configuration change and cleared
     * in the next onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the resource arrays need the playlist manager to expand them; when true the list is
     * loaded, expanded and saved through the manager and a refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoLoader loader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only reach receivers in this process, which is where the service, manager
     * and ringtone messages are listened for.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Walks the playlist in the background and brings each cached item's state in line with what
     * is on disk and what the audio service is playing. It returns a Boolean that tells
     * onPostExecute whether the list needs redrawing. The radio field must be set before execute,
     * since doInBackground reads it first thing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264108 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless some item's state actually changed, so a pass that finds nothing
            // different does not redraw the list.
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // When not on Wi-Fi every cached entry below is treated as unavailable and
                // unmarked, the same as a missing file; isDownloadAllowed decides whether queued
                // items are handed back for download.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // Play states are only meaningful for this playlist; for another playlist
                    // currentItem is AudioItem.empty(), so isSameAs can be called without a null
                    // check and never marks a row as current.
                    boolean isPlayingSelf = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingSelf ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    updated = false;
                    int trackCount = radio.playlist.size();
                    // isCancelled is checked on every item so onStop's cancel(true) ends the walk
                    // early.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(url)) {
                                // Check whether the cached file is still there
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A cached item loses its flag when the device is off Wi-Fi, the
                                // file name is null or empty, or the file is no longer at
                                // getFilePath(fileName).
                                if (cacheItem.cached) {
                                    if (!wifi || radio.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        radio.audioCacheService.markCached(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifi || radio.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        radio.audioCacheService.markCached(url, true);
                                    }
                                    updated = true;
                                }

                                // Check for changes to queued items
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed back to the cache service while
                                // downloads are allowed, but only downloadable, non-live ones,
                                // since a live stream has no end to download.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // If playing or streaming, set to stopped if not playing now
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingSelf || !isCurrent) {
                                        radio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Check playlist for changes to currently playing track
                            if (isPlayingSelf && isCurrent) {
                                // The current track's row follows the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused; a stopped service leaves the row as it is.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Update status for items without audio service
                    int trackCount = radio.playlist.size();
                    // Without a bound audio service only the file checks run, because there is no
                    // playback state to copy onto the rows.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isAvailable(url)) {
                                // Check whether the cached file is still there
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!wifi || radio.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        radio.audioCacheService.markCached(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifi || radio.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(
                                                    radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        radio.audioCacheService.markCached(url, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed, since the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean updated = (Boolean) value;
            // A pass cancelled by onStop does not touch the views, and an unchanged pass skips the
            // full redraw.
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Receives the AudioService once bindService completes and decides which playlist object the
     * service and the list share.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; later steps check audioService
            // for null in case the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, since the service may already be playing
            // this playlist when the activity comes back.
            updateNowPlaying();
            // onStop stops the blink, so a reconnect while paused on this playlist starts it
            // again.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list with
                // autoplay off, so nothing starts until the user or an autoplay request asks.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one so the activity, the adapter and the service all see one current
                    // index and one player state.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use service playlist instead if it's the same
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, which runs before onStart binds the
                        // service.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Autoplay only starts when the service is stopped or paused on a different
                // playlist, so returning to this screen does not restart a stream that is playing
                // or paused here. For example, AutoPlayTrack 2 with a stopped service calls
                // playTrack(2); either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at its data file before asking it to load this
     * activity's own cache file; the call order matters because the load is requested after the
     * file is selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264108_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The service is gone, so the flag is cleared and loader is dropped with it.
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Shows the playback position once and then posts itself again after 1000 ms while the service
     * is playing, so the updates stop by themselves once playback stops. Its chain is tied to
     * whichever view it was posted on, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Show the track position on the seek bar and time text view
                    int trackPosition = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the time then reads "0:00"
                    // and the seekbar is set to -1 as well.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    }
                    else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }

                    // Update every second while the track is playing
                    if (audioService.isPlaying()) {
                        // Posting on the seekbar ties the next tick to that view; onStop removes
                        // it through removeCallbacks.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Show the track position on the time text view
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormatter.format(trackPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Update every second while the track is playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Request code 50 is the user coming back from the write-settings screen. If access now exists
     * and a choice is still pending, the flow moves on to the storage permission; otherwise the
     * choice is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1–3 are this activity's storage permission requests; only a first grant result of
        // GRANTED goes on to set the sound for pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this activity does not use are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every code, so the pending choice is cleared whether the request was granted,
        // denied or cancelled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Background colour for the music controls, set from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Default control colour until applyToolbarColor works one out from the theme or the swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Colours the play, pause and stop icons and the two text views. A color of -1 means "take the
     * toolbar theme's text colour"; when no theme attribute resolves, textColor keeps its previous
     * value. accentColor starts equal to textColor and is replaced by the theme's accent when the
     * theme resolves.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, resId);
                textColor = ThemeUtils.getTextColor(theme);
            }
        }
        else {
            textColor = color;
        }

        accentColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, resId);
            accentColor = ThemeUtils.getAccentColor(theme, textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with textColor.
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A swatch colour of -1 leaves the controls' background as it is, but the text colour is
        // still applied, and bodyTextColor of -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264108_activity_title);
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop are sent to the service as
     * start intents; previous and next go to the service only while it plays this playlist and
     * otherwise just move the local current index; the shuffle and repeat indicators change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the PLAY intent so the track index
                    // in the intent refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio264108.this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    // Every play tap is logged under the "Radio" category with the activity name
                    // as label.
                    Analytics.logEvent("Radio", "Play", "Radio264108");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio264108.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio264108.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio264108.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // When the service plays something else, previous and next only move the
                    // highlighted track, and the redraw shows the new selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Radio264108.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio264108.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Radio264108.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // saved preferences first, as getShuffleMode does.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF always has a start.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264108");
    }

    /**
     * Builds the row menu for position. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row, which onContextItemSelected
     * decodes. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = null;
            selectedItem = this.playlist.getItem(position);

            // Info needs an item to look up, so it is only offered when the row has one; otherwise
            // the header falls back to a generic title.
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, since hasTelephony being false is the
            // case where setAsRingtoneOrSound refuses a ringtone.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Groups 1–3 run the
     * permission chain, 4 shares, 11–19 work with downloads and playback, and 6 opens track info.
     * Analytics are logged only when a group reports a track start.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = item.getItemId();
        // Menu items with no row id, which are not added by the row menu, are passed to the
        // superclass unchanged.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackStartedOK = false;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Write-settings access is checked first; only with it does the flow continue
                    // to the storage permission, otherwise the settings screen is offered.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioToShare = this.playlist.getItem(position);
                        if (audioToShare != null) {
                            String text = buildNowPlayingText(audioToShare);
                            // buildNowPlayingText wraps its text in the listening_to string; if
                            // that comes back empty the station name from stationId is used
                            // instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-then-play, only for downloadable, non-live items. A PLAY intent for this
            // row is wrapped in a PendingIntent and passed with the download, so the service can
            // start playback when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null && contextItem.isDownloadable() &&
                            !contextItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String name = contextItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                Radio264108.this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264108_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", name);
                        }
                        // The PLAY intent also carries a PendingIntent for the manager's LOAD of
                        // Radio264108_playlist.json, together with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Radio264108_PlaylistManager.createLoadIntent(this,
                                "Radio264108_playlist.json");
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                        0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the same uri, autoplay flag and
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(contextItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                /* uri */ null, /* startContext */ getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            // Counted as a start for analytics as soon as the download is
                            // requested.
                            trackStartedOK = true;
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the item for download without autoplay, using the bound cache service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null && contextItem.isDownloadable() &&
                            !contextItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(contextItem.uri);
                        }
                        else {
                            Intent queueIntent =
                                    new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            /* uri */ null, /* startContext */ getApplicationContext(),
                                            AudioCacheService.class);
                            queueIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                            queueIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;

            // Cancelling a download requires the bound cache service; there is no intent fallback
            // here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        audioCacheService.cancelDownload(contextItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                trackStartedOK = true;
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the row is the service's current track on this
                    // same playlist, so the menu on another row cannot stop unrelated playback.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio264108.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio264108.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Resets the saved position of the row to 0. For the current track the service also
            // stops playback first; for any other row only the cache service's progress is reset.
            // The list redraws only when a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }

                        positionReset = true;
                    }
                    // Otherwise pass control to audio cache service
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent
                            // carrying the uri when it is not bound.
                            audioCacheService.deleteItem(contextItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                    new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                            /* uri */ null, /* startContext */ getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog for
                        // dialog 3 reads pendingItem to start the info fetch.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        // Only actions that set trackStartedOK, download-and-play and plain play, are logged as
        // plays.
        if (handled && trackStartedOK) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264108");
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle state) {
        // Sets up views, restores saved state, decides on autoplay and gets the playlist either
        // built directly or requested from the manager. The order matters: the controls are
        // inflated before the buttons are looked up, and the recycler is set up before
        // refreshPlaylistView can attach an adapter.
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264108_activity_title);

        // Inflate the music controls into the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in the inflated layout, so this must run before the button lookups
        // below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own id rather than replacing it.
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

        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state
        boolean pendingTrackInfo = false;
        // A non-null bundle means the activity is being recreated; the keys must match those
        // written in onSaveInstanceState, including "LastBad7Html".
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A pending info fetch makes loadPlaylist below use a max age of 0.
                pendingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads the launch extra; a recreated activity gets -1 so a
            // rotation does not replay the track.
            autoPlayTrack = (state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Don't auto-play if restored from memory
        autoPlay = (state == null && !fromNotification);
        // Autoplay on a fresh launch only, not when restored or when opened from a notification.
        autoPlayPending = autoPlay;

        // When the manager is already loading, no new request is sent and the list arrives through
        // PlaylistManagerReceiver. On a fresh start the expandable flag is still worked out;
        // during an expansion the refresh progress is shown.
        if (Radio264108_PlaylistManager.isLoading(this)) {
            if (state == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio264108_track_types,
                                R.array.Radio264108_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264108_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Load the saved playlist, or build it from the resources
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio264108_track_types,
                            R.array.Radio264108_track_files);
            // Expandable lists are requested from the manager. The max age is 0 while track info
            // is showing or pending, and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || pendingTrackInfo ? 0 : 24 * 60 * 60 * 1000));
            }
            else {
                // A non-expandable list is built synchronously from the resource arrays with
                // automatic source, the saved shuffle mode, repeat off and the class name as id,
                // then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264108/radio_playlist_1041433_437239_264108";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio264108_track_files, R.array.Radio264108_track_titles,
                        R.array.Radio264108_track_descriptions, R.array.Radio264108_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, rootLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the text colour from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Writes the state onCreate reads back; the dialog's scroll offset is taken from its scroll
     * view now, because the view goes away with the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved so the info fetch for it can start again after rotation.
        if (pendingItem != null) {
            // Save pending item to extras to reload track info on rotation
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 is the progress dialog shown during a fetch.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the info dialog is not
                                // treated as open on the next save.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes dialog 3, so the
                // next showDialog(3) creates it again and runs onPrepareDialog; without a task
                // nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call: dialog 2 is filled from the trackInfo fields and dialog 3
        // starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fill in the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the trackInfoShoutcast text and description each show their
                // heading, divider and text only when the value is non-empty; otherwise all three
                // are GONE, so sections without data take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content height is known and scrollTo can reach the saved offset.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Load the track info in the background
            final AudioItem item = pendingItem;
            // Live streams get stream info and other items get their tags. Each callback checks
            // pendingItem == item, so a late result for a request that was cancelled or replaced
            // is ignored.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL that failed before is not fetched again; the dialog opens with only
                    // the title and description.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask stationInfoTask = new StreamInfoTask(
                                new StreamInfoTask.TrackListener() {
                                    public final void onStreamInfo(StreamInfo info) {
                                        onTaskCompleted(info, false);
                                    }

                                    public final void onError(String url, int code) {
                                        onTaskCompleted(null, true);
                                    }

                                    public final void onTaskCompleted(
                                            final StreamInfo info, final boolean error) {
                                        // StreamInfo.empty() is compared by reference and counts
                                        // as no information.
                                        if (info != null && !error && info != StreamInfo.empty()) {
                                            showTrackInfo(item, info);
                                        }
                                        else {
                                            if (pendingItem == item) {
                                                if (error) {
                                                    // The failing URL is remembered, so the next info
                                                    // request for this stream skips the network.
                                                    lastBadHtml = item.uri;

                                                    pendingItem = null;
                                                    pendingLoadTask = null;
                                                    // The dialog and toast are changed on the main
                                                    // thread through the handler, since the callback is
                                                    // not known to run there.
                                                    if (handler != null) {
                                                        handler.post(new Runnable() {
                                                            public final void run() {
                                                                removeDialog(3);
                                                                Toast.makeText(Radio264108.this,
                                                                        R.string.error_loading_stream_info,
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                                else {
                                                    showTrackInfo(item, info);
                                                }
                                            }
                                        }
                                    }
                                });
                        pendingLoadTask = stationInfoTask;
                        stationInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener infoListener =
                            new TrackInfoListener() {
                                public final void onTrackInfo(final TrackInfo info) {
                                    // A file whose tags can't be read gives no info.
                                    final boolean error = info == null;
                                    // With tags available the fields are filled and dialog 2 is
                                    // shown; title and description come from the item, artist,
                                    // album and year from the tags, and the trackInfoShoutcast
                                    // text is cleared.
                                    if (info != null && !error) {
                                        pendingItem = null;
                                        pendingLoadTask = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public final void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle = item.title;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        // A null result only counts when this item is still the
                                        // pending one; otherwise a newer request owns the dialog.
                                        if (pendingItem == item) {
                                            if (error) {
                                                pendingItem = null;
                                                pendingLoadTask = null;
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        public final void run() {
                                                            removeDialog(3);
                                                            Toast.makeText(Radio264108.this,
                                                                    R.string.error_loading_track_info,
                                                                    Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                            else {
                                                showTrackInfo(item, StreamInfo.empty());
                                            }
                                        }
                                    }
                                }
                            };
                    // Asset items are opened from the APK. The path is the playlist folder plus
                    // "/" plus the item uri, e.g. folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3"; with no folder the uri is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        pendingLoadTask = assetInfoTask;
                        try {
                            String audioFile = item.uri;
                            String audioFolderPath = "";
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                audioFolderPath = assetFolder + "/";
                            }
                            audioFile = audioFolderPath + audioFile;
                            // openFd throws IOException when no asset exists at that path; the
                            // catch clears the pending state and reports the error.
                            assetInfoTask.execute(getAssets().openFd(audioFile));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            pendingLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio264108.this,
                                                R.string.error_loading_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Anything that is not an asset is fetched through its uri.
                        RemoteInfoTask audioInfoTask = new RemoteInfoTask(infoListener);
                        pendingLoadTask = audioInfoTask;
                        audioInfoTask.execute(item.uri);
                    }
                }
            }

            else {
                // Nothing to fetch, so the progress dialog is removed on the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves the first fully visible row, the player state and the current track in this activity's
     * preferences. NO_POSITION, when no row is fully visible, is stored as 0; refreshPlaylistView
     * scrolls back to listIndex. Nothing is written when layoutManager is null.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Store the stream player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound yet
        if (!serviceBound && !bindRequested) {
            // The bind uses a START intent with player type 3; BIND_AUTO_CREATE creates the
            // service when it is not running, and the result arrives in playlistConnection.
            bindRequested = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null,
                    Radio264108.this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // This activity is interested in state, position, track change & error broadcasts.
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls it, so one start and stop cycle never registers a receiver twice.
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // This activity is interested in receiving set ringtone broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // This activity is interested in playlist broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update for existing service
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable list rereads the manager's status: EXPANDED runs the expansion
     * again, and SAVED loads the saved list with a one-day max age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus listStatus = Radio264108_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position is stored before the activity can be stopped
        // or killed.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves the playlist, cancels the cache pass, unbinds, unregisters the receivers and stops all
     * timers, since none of them may keep running against a stopped activity. onStart reverses
     * each step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we haven't already
        if (playlistExpandable && !Radio264108_PlaylistManager.isSaving(this)) {
            // The save is skipped when the manager is already saving, to avoid a second save of
            // the same file.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            // bindRequested is reset too, so the next onStart binds again.
            bindRequested = false;
        }

        // We don't need the receivers any more
        if (audioReceiver != null) {
            // The receivers are nulled after unregistering so onStart's null checks register them
            // again.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();

        // The progress chain may have been posted on either view, so it is removed from both.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Drop the cached views
        trackTitleView = null;
        // Dropping these makes the next lookup find the current views, and a null trackTitleView
        // lets updateNowPlaying set the title again.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stop any ongoing track info task
        if (pendingLoadTask != null) {
            // The info task is cancelled before super.onDestroy so none of its callbacks are left
            // working on a destroyed activity.
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, rootLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to expand the resource arrays into a full playlist and to save it
     * afterwards, then shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it. The manager reads its starting playlist from setCurrentPlaylist, so that call
     * comes before startService.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio264108_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264108/radio_playlist_1041433_437239_264108";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264108_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264108_track_files);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264108_track_titles);
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264108_track_descriptions);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264108_track_types);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264108_playlist.json");
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Requests the saved playlist file with the given max age; the manager answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.action.LOAD", null,
                        Radio264108.this, Radio264108_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264108_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private boolean isNewBadHtml(final String url) {
        // False for a null URL, so an item without a URL is never fetched; otherwise true when the
        // URL is not the last one that failed.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the pending request right away, so any later callback for it is ignored, and then
     * builds the dialog 2 fields on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            // Run UI updates on main thread with handler
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown so the two never
                    // overlap.
                    removeDialog(3);

                    String nameLineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    if (info != null && info != StreamInfo.empty()) {
                        // Append the song on air to the track title
                        if (info.getSongTitle().length() > 0) {
                            // The song follows the title after a blank line, for example
                            // "Station", a blank line, then "Song".
                            String title = item.title + nameLineSeparator + nameLineSeparator +
                                    info.getSongTitle();
                            trackInfoTitle = title;
                        }

                        // The trackInfoShoutcast text is built one fact per line: online when
                        // status is non-zero, else offline, then current and unique listeners,
                        // peak, maximum and bitrate, each from a formatted string resource.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        nameLineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        nameLineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        nameLineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        nameLineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    else {
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showRefreshAction() {
        // With the menu item present the action view expands now; otherwise progressWhenReady is
        // set so onCreateOptionsMenu can show it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both a service and a playlist exist and the service holds the same
        // playlist; most UI updates and every broadcast are gated on this.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateNowPlaying() {
        // Brings title, time and buttons in line with the service, but only for this playlist. The
        // title is set only when trackTitleView is null, as after playTrack or onStop, so a title
        // set by a broadcast is not overwritten.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition = audioService.getPosition();
                String timeText = (trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");
                setTimeText(timeText);

                // Run a timer if the track is playing
                if (audioService.isPlaying()) {
                    // Removing before posting keeps a second progress chain from starting when
                    // this runs more than once.
                    if (timeCurrentView != null) {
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist; otherwise play is shown,
        // even if another playlist is playing.
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            // Looked up lazily because onCreate does not cache it; it stays null if the layout has
            // no such view.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when no view is found, so saved state and the Stopped checks
        // still see it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Marks trackIndex as current in the playlist even when the service is missing, then has the
     * service play it. The item is taken from the adapter, so recyclerView must already exist;
     * with no item at that index nothing starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // Start the service
            audioService.setPlaylist(playlist);
            // The service is given this playlist before the PLAY intent so trackIndex points into
            // it.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio264108.this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes the next updateNowPlaying show the new track's title.
            trackTitleView = null;

            // Without a bound service the same PLAY intent is used to bind, so the connection
            // callback can update the UI later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, scrolls back to the saved row, and
     * then consumes any pending autoplay once a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264108));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaylistState; 0 when nothing has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;

            // Track index was given in the launch intent
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start if the service is preparing, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start if the service is preparing, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // No autoplay is pending, so there is nothing to clear.
                return;
            }

            // Clears the pending autoplay after either branch, so a later refresh does not start
            // playback again.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlaylistPreferences();
        // A saved mode name takes priority over the live objects. valueOf throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant.
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        // Without a saved mode the local playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which can be the same
     * object, saves the mode's name for the next run and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist =
                (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save for next run
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Toast toast = null;

    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            // One Toast is kept and its text replaced, so rapid taps update the message already on
            // screen instead of queueing a new toast each time.
            if (toast == null) {
                // Create the toast once and reuse it
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service through its setter and to the local playlist
     * directly, then saves the mode's name under REPEAT_MODE; the toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Save for next run
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Applies playlists delivered by the manager. Loaded and expanded lists keep the repeat mode of
     * the previous list and get the shuffle mode from getShuffleMode. Loaded lists are saved again, while expanded ones were
     * already saved by the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the track list view
            String action = intent.getAction();
            // Captured before the playlist is replaced: true when the service has no playlist or
            // holds this same one, so the new instance can be handed over without taking another
            // playlist's place.
            if ("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat mode is carried over from the old list, OFF if there was none.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the local one and gets the carried-over modes
                    // before it is synced to the service and drawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the loaded list on the service
                    syncPlaylist(Radio264108.this, playlist);

                    // Redraws with the new list and consumes any pending autoplay.
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update time & play/pause buttons
                    updateNowPlaying();
                    // Starts the blink when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable was saved, the playlist is built afresh by expansion.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the loaded list on the service
                    syncPlaylist(Radio264108.this, playlist);

                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the status name is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING needs action, because it is
                    // the one that leaves refresh progress showing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service plays another playlist are ignored, so they cannot
            // change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is turned back into a
                // PlaybackState here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seekbar and time, shows play, stops the blink and
                        // forces the time visible, since the blink may have left it hidden. The
                        // title is cleared unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows pause and the new title, so the controls respond
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing runs updateNowPlaying, which also starts the one-second progress
                    // chain.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink on the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; it is shown as time, and on
                    // the seekbar when one exists.
                    int newPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped a new text is blanked,
                // unless the title already reads no_track, so a stopped player shows no stale
                // track name.
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTrackTitle = "";
                }
                setTrackTitle(newTrackTitle);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the title slot; a missing message leaves the
                    // title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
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
     * Builds the share text for item: the title, then album, artist and year in parentheses,
     * joining present values with ", ". For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)". A remote item gets a space and its uri appended. Without a title
     * the uri alone is used, or "" without one. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasDetail = (item.year != null && item.year.length() > 0);
            if (hasAlbum || hasArtist || hasDetail) {
                text = item.title + " (";
                if (hasAlbum) {
                    text += item.album;
                    if (hasArtist) {
                        text += ", " + item.artist;
                    }
                    if (hasDetail) {
                        text += ", " + item.year;
                    }
                }
                else {
                    if (hasArtist) {
                        text += item.artist;
                        if (hasDetail) {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasDetail) {
                        text += item.year;
                    }
                }
                text += ")";
            }
            // Include the URL if there is one
            if (item.isRemote()) {
                // The space is only added when text is non-empty, so a lone uri has no leading
                // space.
                text = (text.length()> 0? text + " " : text);
                text += item.uri;
            }
        }
        else {
            text = (item != null && item.uri != null && item.uri.length() > 0? item.uri : "");
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the item to SetRingtoneService as a ringtone, notification or alarm sound. It requires
     * mounted external storage, a valid row, an item that is not a live stream and, for ringtones,
     * telephony; each failed check shows its own toast instead.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist's folder and the
                            // RingtoneManager type; its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast.
                            setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it
        // out.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The manager reads the list to save from the static setCurrentPlaylist, so it is set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.dalroren.radio.al.alam.Radio264108.PlaylistManager.action.SAVE", null, Radio264108.this,
                        Radio264108_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264108_playlist.json");
        Radio264108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Copies a newly arrived playlist to the service while keeping the service's current track. At
     * the receiver's call, context.playlist already is the new list, so matches compares the
     * service list with it. A different playlist returns without touching the service; a service
     * with no playlist just takes the new one.
     */
    private static void syncPlaylist(Radio264108 context, Playlist playlist) {
        // Set the loaded list on the service
        if (context.audioService != null && playlist != null) {
            Playlist servicePlaylist = context.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) context.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list by identity,
                    // then by uri, and the index is applied only when valid, e.g. a current item
                    // found at 4 in the new list makes 4 current.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    context.audioService.getCurrentItem())) {
                        AudioItem currentItem = context.audioService.getCurrentItem();
                        currentTrack = (currentItem != null ? playlist.indexOf(currentItem) : -1);
                        if (currentTrack == -1 && currentItem != null) {
                            currentTrack = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's playback state so rows draw the right status.
                playlist.playerState = context.audioService.getState();
            }

            context.audioService.setPlaylist(playlist);
            // Player type 3 is set each time the service takes a playlist, as everywhere else in
            // this activity.
            context.audioService.playerType = 3;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Without the refresh item, showRefreshAction only records progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                if (handled) {
                    String text = "";
                    // The share text prefers the service's now-playing text, skipping the no_track
                    // placeholder, plus the current item's uri when it is remote; otherwise the
                    // playlist's current item; and as a last resort the station name.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 &&
                                !trackName.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackName);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            text += (text.length() > 0 ? " " : "") + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                StationNames.getName(Radio264108.this, stationId));
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(share);
                }
                break;

            case R.id.refresh:
                if (handled) {
                    // The scroll position is saved before expanding so the rebuilt list can return
                    // to it.
                    savePlaylistState();
                    expandPlaylist();

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio264108");
                }
                break;

            case R.id.goto_current_track:
                if (handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is set to false after changing the mode, so the superclass also sees the
                // shuffle item.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (handled) {
                    // Repeat items need a playlist; without one they are left unhandled and go to
                    // the superclass.
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    else {
                        handled = false;
                    }
                }
                break;

            case R.id.repeat_mode_single:
                if (handled) {
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    else {
                        handled = false;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if (handled) {
                    if (this.playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    else {
                        handled = false;
                    }
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio264108.this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here is offered to the superclass, and its true result wins.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
