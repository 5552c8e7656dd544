/*
 * Shows a radio station list with playback controls, playing entries through a bound AudioService
 * and keeping per-track cache records through AudioCacheService. The shown Playlist is either
 * built in onCreate from resource arrays or supplied by Radio265003_PlaylistManager, which this
 * activity drives with LOAD, EXPAND and SAVE intents and which answers with local broadcasts
 * handled by PlaylistManagerReceiver; playback changes reach the screen the same way through
 * AudioServiceReceiver. The playlist and audioService fields are shared by nearly every path, and
 * many playback paths first check that the service holds the same playlist as the screen. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * Ringtone actions pass through write-settings and storage permission requests before
 * SetRingtoneService starts, and track details go from the context menu through a progress dialog
 * and a background fetch to the details dialog.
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
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * item-click and context-menu listener for the list rows; refreshList passes this three times to
 * the AudioListAdapter constructor for those roles.
 */
public class Radio265003 extends AndromoActivity
        implements  View.OnClickListener,
                    AudioListAdapter.ItemClickListener,
                    AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent can be
     * reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar colour other than -1 received in onToolbarSwatchReady, which also paints it
     * onto the music controls background.
     */
    private int toolbarColor;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * when false the item is removed from the menu. Saved and restored across recreation under
     * NEED_REFRESH_ACTION.
     */
    private boolean needRefresh;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads a saved list or builds one in place, whether onStop saves the list and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared as
     * soon as onServiceConnected or refreshList consumes it, whether or not playback actually
     * started.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even while the view is missing. It
     * survives recreation under STATUS_TEXT, and the Stopped and now-playing handlers compare it
     * with the no-track string.
     */
    private String statusText;
    /**
     * Null until the options menu is built with needRefresh set; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a spinner request made before the menu existed, so onCreateOptionsMenu can replay it;
     * also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * List shown in the recycler view. It is replaced by the manager's list on load or expansion,
     * and by the service's own instance on connect when both describe the same playlist, so the
     * two sides then share one object.
     */
    private Playlist playlist;
    /**
     * Passed only to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int stationId = -1;
    /**
     * -1 means no pending request. The type doubles as the permission request code, 1 for
     * ringtone, 2 for notification and 3 for alarm, so onRequestPermissionsResult can tell which
     * RingtoneManager type to apply.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position the pending ringtone action applies to, or -1; it is read back after the
     * asynchronous permission or settings round trip.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive mode messages update the same toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Initial value, kept until applyToolbarColors replaces it with a theme colour or the swatch
     * colour.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Because binding is
     * asynchronous, nearly every playback path checks it for null first and skips its work while
     * it is missing.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind in flight so onStart does not issue a second bindService; onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which onContextItemSelected
     * acts on. With these initial values the ringtone, notification and alarm entries are not
     * offered, while share is.
     */
    private boolean contextRingtoneAllowed = false;
    private boolean contextNotificationAllowed = false;
    private boolean contextAlarmAllowed = false;
    private boolean contextShareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: the runnable shows the time view when this is true, hides it when false,
     * then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only if it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection on connect. isFileAvailable returns false without it, and the
     * download and delete context actions fall back to starting the cache service with an intent
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheTask;
    /**
     * Cancelled and dropped in onStop so a running pass does not redraw a stopped screen.
     */
    private CacheSyncTask asyncLoader;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track-info
     * results posted through it run there and may touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra on a fresh start, else -1. It
     * takes precedence over autoPlayOnStart and is reset to -1 as soon as it is consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to replay a
     * pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // When blinkVisible starts false the first tick hides the time view and the next shows it
        // again; start does not reset the phase, so a restart continues from wherever the last
        // tick left off.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service holds this activity's playlist, so a service busy with another list never changes
     * this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // The STATE extra holds a PlaybackState constant name; Enum.valueOf throws if the name
            // is null or matches no constant.
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch(Enum.valueOf(AudioService.PlaybackState.class, stateStr))
                {
                    // Preparing takes the title from the service, resets seek bar and time to
                    // zero, shows the pause button and starts the blinker with the time view
                    // forced visible.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi re-reads the position and schedules progressUpdater before
                    // the buttons switch to pause.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopping the blinker freezes the time view in whatever visibility its last
                    // tick set.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track string, so
                        // that placeholder survives a stop while any track title does not.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row bound from playback state
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 and drives both the seek bar and the
                    // label, formatted by TimeFormatter; without a seek bar only the label
                    // changes.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. With the service stopped,
                // any other text is replaced by empty when the current title is not the
                // placeholder. Example: stopped service, statusText "Station A", incoming "Station
                // B": the title becomes empty.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both branches take no
     * action.
     */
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
     * Applies the playlist manager's results: a loaded or expanded list replaces the field
     * playlist and is passed on to the service, a missing saved list starts an expansion, and the
     * end of an expansion, by result or by error, stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now. A bound service without a list also counts as the same, so
                // it adopts the new list below.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Whatever repeat and shuffle modes were stored with the loaded list are
                // overwritten with the repeat mode of the list shown until now (OFF without one)
                // and the default shuffle mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();
                // The manager hands over its result through this static getter rather than through
                // the broadcast extras.
                Playlist loadedPlaylist = Radio265003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so an index carried over from
                    // the service's current item is in place when the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the list back through the manager right away, now carrying the reset
                    // repeat and shuffle modes.
                    savePlaylist();

                    // audioService is non-null whenever samePlaylist is true, by the way
                    // samePlaylist is computed.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restores title and time for the new list; a paused service also stops the
                    // blinker, as in onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // generate the playlist from scratch
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as for a loaded list, except that the expanded list is not
                // saved here; the expand intent already asks the manager to save after expanding.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();
                Playlist expandedPlaylist = Radio265003_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list arrived, so a null result still ends the spinner started
                // by expandPlaylist.
                stopRefreshSpinner();
            }
            else if ("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner. A null status is ignored.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the bound service while keeping the service on the track it has. When
     * the service already holds a list, the new list's current index is set to the service's
     * current item, found first by identity and then by URI, and the new list takes over the
     * service's playback state. Example: the service plays item X at index 4 of its list and X
     * sits at 2 in newPlaylist, so the new index becomes 2. Nothing happens without a service or a
     * new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null)
            {
                // remember the current track even if its index
                // has changed
                Playlist.prepare();
                // The index is reconciled only when the service's list is not the same as the
                // field playlist. The callers assign newPlaylist to the field first, so a service
                // that already holds that very list is left as it is.
                if (!otherPlaylist.matches(playlist))
                {
                    // A service holding a different playlist keeps it: the method returns without
                    // handing over newPlaylist.
                    if (!otherPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old list's index is trusted only while the item at that index is still
                    // the service's current item; otherwise the current item is looked up in the
                    // new list.
                    int curIdx = otherPlaylist.getCurrentIndex();
                    if (curIdx == -1
                            || !AudioItem.areSame(otherPlaylist.getItem(curIdx),
                                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            curIdx = newPlaylist.indexOf(audioItem);
                            if (curIdx == -1)
                                curIdx = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            curIdx = -1;
                    }
                    // isValidIndex rejects the -1 from a failed lookup, leaving newPlaylist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(curIdx))
                        newPlaylist.setCurrentIndex(curIdx);
                }
                // Copied whenever the service had a list, so savePlaybackState later records the
                // service's state for this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a list to the service also sets playerType to 3, the same value
            // this activity sends as PLAYER_TYPE in its play and start intents.
            audioService.playerType = 3;
        }
    }

    /**
     * Sets ringtone type 1, 2 or 3 for the row at itemIndex once WRITE_EXTERNAL_STORAGE is
     * granted, mapping 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
     * type does nothing. Without the permission it requests it with the type as request code,
     * after a confirmation dialog when the system says a rationale should be shown, and
     * onRequestPermissionsResult finishes the action.
     */
    private void requestRingtoneAction(int ringtoneType, int itemIndex)
    {
        // Stored before the permission check because the asynchronous result callback reads the
        // row from these fields, not from the request.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both dialog buttons, so it switches on the
                                // button id; only OK goes on to request the permission.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Radio265003.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Returns without acting; if the permission is granted, onRequestPermissionsResult
            // sets the ringtone from the stored pair.
            return;
        }

        switch (ringtoneType)
        {
            case    1:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case    2:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case    3:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:    break;
        }
        // Cleared after a direct action so a later permission result cannot replay it.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Used on devices where the app may not yet modify system settings. The pending type and item
     * survive the trip to the settings screen and are replayed in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsAction(int ringtoneType, int itemIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package data URI points the settings screen at this app's
                                // own entry rather than the general list.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining clears the pending pair, so onActivityResult finds
                                // nothing to replay even if the screen was opened before.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager to load the saved list from the JSON file, with maxAge in
     * milliseconds limiting how old the file may be; 86400000 is 24 hours. The answer arrives as
     * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.action.LOAD",
                null,
                this,
                Radio265003_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265003_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * On connect, reconciles the shown list with the service's: a service with no list or an empty
     * one takes this list, and a service already holding the same playlist lends its own instance,
     * which becomes the field playlist and the adapter's list. In both cases the service's own
     * autoplay is switched off.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; if get() yields null,
            // audioService stays null and the checks below skip their work.
            audioService
                    = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the list reconciliation so title and time show as soon as the service is
            // known.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // The autoplay request is consumed by whichever of this callback and refreshList
                // first sees both a playlist and a bound service. Both clear the flags, so it
                // fires once. An explicit AutoPlayTrack index wins over autoPlayOnStart. As in
                // refreshList, it plays only when the service is stopped, or paused on a different
                // playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at its data file and asked to load this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService
                    = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265003_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Builds the "listening to" line for one track: the title, then whichever of artist, album and
     * year are non-empty, comma-separated in parentheses, then the URI for remote items. Without a
     * title, the URI alone is used. Example: title "T", artist "A", no album, year "Y" gives "T
     * (A, Y)". A null item, or one with neither title nor URI, still yields the formatted string
     * around empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String value = audioItem.title;
            if (value != null && value.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    value += " (";
                    if (hasArtist)
                    {
                        value += artist;
                        if (hasAlbum)
                        {
                            value += ", ";
                            value += album;
                            if (hasYear)
                            {
                                value += ", ";
                                value += year;
                            }
                        }
                        else if (hasYear)
                        {
                            value += ", ";
                            value += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        value += album;
                        if (hasYear)
                        {
                            value += ", ";
                            value += year;
                        }
                    }
                    else if (hasYear)
                        value += year;
                    value += ")";
                }
                // Remote items get their URI after the title part, separated by one space.
                if (audioItem.isRemote())
                {
                    if (value.length() > 0)
                        value += " ";
                    value += audioItem.uri;
                }
                text = value;
            }
            else
            {
                value = audioItem.uri;
                if (value != null && value.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Publishes the field playlist through the manager's static setter before starting the SAVE
     * action, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.action.SAVE",
                null,
                this,
                Radio265003_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265003_playlist.json");
        Radio265003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes idx the list's current index, then, if the adapter has a row there and the service is
     * known, hands the whole list to the service and sends its play action with TRACK_INDEX.
     * Without a service only the index moves.
     */
    private void playTrack(int idx)
    {
        if (playlist != null)
            playlist.setCurrentIndex(idx);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(idx) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", idx);
                startService(intent);
                // Dropping the cached view makes the next refreshPlaybackUi call setTrackTitle,
                // since that call happens only while trackTitleView is null.
                trackTitleView = null;

                // The same play intent is reused for binding, so an unbound activity binds to the
                // service class it just started; the connection callback then refreshes the
                // screen, and a bound one refreshes directly.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent,
                            playbackConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, and stores its name
     * under PLAYLIST_MODE, which getPlaylistModeDefault reads back first. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The repeat mode reaches the service through setRepeatMode rather than through its list, is
     * copied onto the shown list, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows pause and hides play when showHide is true and the service holds this list; otherwise
     * shows play and hides pause. After each call exactly one of the two is visible, where both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean showHide)
    {
        // A service playing another playlist still leaves the play button showing here.
        showHide = showHide && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showHide)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showHide)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The same click listener handles OK and Cancel, so callers switch on the button id;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only while the service holds the same playlist as this screen, playing or not;
     * receivers and controls use it to ignore a service busy with other content.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream is queried.
     */
    private boolean isNewLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service and checks that file on disk; false when the
     * service is missing or the name is null or empty.
     */
    private boolean isFileAvailable(String path)
    {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the track-info fields from the item and fetched stream info, or StreamInfo.empty(),
     * and shows the details dialog. The work is posted to mainHandler so a callback from a
     * background fetch still touches views on that handler's thread. pendingTask and pendingTrack
     * are cleared first, ending the fetch state that onSaveInstanceState persists.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        pendingTask = null;
        pendingTrack = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it.
                    removeDialog(TRACK_DETAILS_PROGRESS);
                    // No info, or the very StreamInfo.empty() value, gives the item title alone
                    // and no stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        String streamName = streamInfo.getSongTitle();
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and then the song. Example: item "Radio One" and song "Tune" give "Radio
                        // One", two line separators, "Tune".
                        if (streamName.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + streamName;
                        else
                            trackInfoTitle = item.title;
                        String shoutcast = "";
                        // The stream section lists online or offline status by whether status is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        shoutcast += getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their rows; only
                    // title, stream section and description carry content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the details dialog only while this is set, and
                    // onSaveInstanceState persists it.
                    showingTrackInfo = true;
                    showDialog(TRACK_DETAILS_DIALOG);
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the text survives until the
     * view exists or the activity is recreated; the view is looked up once and then cached.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the time view up once and caches it; the blinker and progressUpdater use the same
     * field.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * -1 means take the text colour from the toolbar theme, keeping the previous themeColor when
     * no theme resolves; any other value is used directly. The accent colour is derived from the
     * same theme with themeColor as fallback. Play, pause and stop icons are then tinted with
     * SRC_IN, and the title and time texts recoloured.
     */
    private void applyToolbarColors(int defThemeColor)
    {
        if (defThemeColor == -1)
        {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeID));
                this.themeColor = themeColor;
            }
        }
        else
        {
            themeColor = defThemeColor;
            this.themeColor = themeColor;
        }
        themeAccentColor = themeColor;
        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeID),
                    themeColor);
        }
        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns "radio_event": the fixed title, lowercased, with a suffix.
     */
    private static String getAnalyticsEventName()
    {
        String activityTitle = "Radio";
        return activityTitle.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio265003_activity_title);
    }

    /**
     * Builds a playlist description through PlaylistExpander with the resource path, the default
     * shuffle mode, repeat OFF and this class name as id, publishes it as the manager's current
     * list, then asks the manager to expand it from the four track arrays and save it to the JSON
     * file. The spinner starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        /* expand the playlist string arrays into a list of actual audio files */
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio265003_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio265003/radio_playlist_1041433_437239_265003";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // onCreate gives the list built directly from resources the same id, so both paths produce
        // lists with the same id.
        expander.id = getClass().getName();
        Radio265003_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265003_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265003_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265003_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265003_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265003_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls to the
     * row saved under listIndex by savePlaybackState, default 0, and consumes a pending autoplay
     * request if the service is already bound. A null recyclerView makes it a no-op.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio265003));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(idx);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Example: the service is paused on this same list, so samePlaylist is true and
                // the condition fails; nothing plays, yet both flags are still cleared and the
                // request is gone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is parked in progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears a parked request, so a menu built later does not start a spinner for an
     * expansion that has already ended.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Preference file for shuffle and repeat modes, separate from getPreferences, which holds this
     * activity's scroll position, player state and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so writing is assumed
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony;
        TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a service reporting
        // PHONE_TYPE_NONE yields false.
        if (telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        else
            hasTelephony = false;

        return hasTelephony;
    }

    /**
     * Picks the shuffle mode in order: the stored PLAYLIST_MODE, then the shown list's mode, then
     * the service's, then SEQUENTIAL. Example: nothing stored, no list, service bound in SHUFFLE
     * gives SHUFFLE. valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistModeDefault()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode plMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (plMode == null)
        {
            if (playlist != null)
                plMode = playlist.shuffleMode;
            else if (audioService != null)
                plMode = audioService.getShuffleMode();
            else
                plMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return plMode;
    }

    /**
     * Stores the first fully visible row, 0 when none, so refreshList can scroll back, plus the
     * list's player state name and current index when a list exists. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION)
                idx = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only while the service holds this list. With a track it shows the position, where -1
     * shows 0:00, and while playing schedules progressUpdater one second out; removeCallbacks
     * first keeps at most one tick pending on the time view. Without a track the time resets to
     * 0:00, and the buttons follow isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                String time = "";
                int position = audioService.getPosition();
                if (position != -1)
                    time = TimeFormatter.format(position);
                else
                    time = "0:00";
                setTimeText(time);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays, updating the seek bar and time label, reposting
     * itself on whichever view it updated, and stopping once playback stops. onStop removes it
     * from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is passed to the seek bar as it is, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with playback: cached entries whose file is missing lose their cached mark, downloaded
     * entries become cached or reset to NONE, stale PLAYING or STREAMING marks on other rows
     * become STOPPED, and the current row is marked STREAMING, PLAYING or PAUSED. The result tells
     * onPostExecute whether a redraw is needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Radio265003 activity;

        @Override
        protected Boolean doInBackground(Void ... params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // isWifi gates the file checks: off Wi-Fi, fileExists is false even when the file
                // is present, so cached entries lose their cached mark and downloaded ones reset
                // to NONE.
                boolean isWifi = NetworkState.isWifi();
                boolean isMetered = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    AudioItem currentItem = null;
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (samePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Rows the cache service has no record for skip the cache reconciliation
                        // but can still be marked as the current row below.
                        if (activity.audioCacheService.isAvailable(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = isWifi && activity.isFileAvailable(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    activity.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = isWifi && activity.isFileAvailable(cacheItem.fileName);
                                if (fileExists)
                                    activity.audioCacheService.markCached(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // With isMetered true, rows still QUEUED are queued for download
                            // again, but only downloadable rows that are not live streams;
                            // otherwise stale playing marks are reset.
                            if (isMetered && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else
                            {
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // Runs after the STOPPED reset, so the current row's mark is the one set
                        // last.
                        if (samePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the file reconciliation runs; no playback marks
                    // are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isAvailable(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean fileExists = isWifi && activity.isFileAvailable(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    activity.audioCacheService.markCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = isWifi && activity.isFileAvailable(cacheItem.fileName);
                                if (fileExists)
                                    activity.audioCacheService.markCached(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService  = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Redraws only when something changed and the task was not cancelled, as onStop
            // cancels it.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    //
    //  AudioListAdapter.ItemClickListener implementation
    //
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();

        Analytics.logEvent("Radio",
                "Play",
                "Radio265003");
    }

    /**
     * Each entry's group id is its action code and its item id the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also needs a phone radio. Rows outside the list get no
     * menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        Playlist playlist = this.playlist;

        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (contextRingtoneAllowed)
            {
                if (hasTelephony())
                {
                    menu.add(1,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (contextNotificationAllowed)
            {
                menu.add(2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmAllowed)
            {
                menu.add(3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareAllowed)
            {
                menu.add(4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged; textColor goes on to
     * applyToolbarColors, where -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: with the grant, the stored type and row are replayed
     * through requestRingtoneAction, which may still ask for storage permission; without it they
     * are cleared. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    requestRingtoneAction(pendingPermissionType, pendingPermissionItem);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Play resumes at the list's current index, 0 without a list; unlike playTrack
                    // it neither binds nor refreshes the screen, leaving that to the STATE_CHANGED
                    // broadcast.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio",
                            "Play",
                            "Radio265003");
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // Previous and next go through the service only while it holds this list;
                // otherwise they just move the shown list's cursor and redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // The toggle reads the effective mode from getPlaylistModeDefault, so a stored
                // preference decides even when the list holds another mode; any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode;
                // without a list the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept and remembered only when needRefresh is true, replaying
     * a parked spinner request; the base class finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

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
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items apply their mode and still report unhandled, so super also sees them; repeat
     * items go to super only when there is no list. Unhandled items go to super, handled ones
     * return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                savePlaybackState();

                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                Analytics.logEvent("Radio",
                        "Refresh",
                        "Radio265003");
                break;
            }
            case R.id.share:
            {
                // Text source: the service's now-playing text plus the URI of a remote current
                // item; otherwise the shown list's current item through buildNowPlayingText.
                // Example: the service has a track but its text is the no-track string and the
                // item is local, so the text stays empty and the station-name fallback below is
                // used.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if (playlist == null || playlist.getCurrentIndex() == -1)
                    shareText = "";
                else
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        boolean result = handled;
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        else
            result = true;

        return result;
    }

    /**
     * The item id carries the row and the group id the action; row -1 goes straight to super.
     * Groups 1 to 3 detour through the write-settings screen when needed, 11 downloads with
     * autoplay, 12 queues a download, 13 cancels it, 14 and 15 play, 16 and 17 pause or stop only
     * the service's current row, 18 resets saved progress and 19 deletes the cached entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int position = item.getItemId();

        Playlist playlist = this.playlist;
        if (position == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            int category = item.getGroupId();
            switch (category)
            {
                case    6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            boolean isOnlineStream = trackItem.type.isLiveStream();
                            pendingTrack = trackItem;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // pendingTrack.
                            showDialog(TRACK_DETAILS_PROGRESS);
                        }
                    }
                    break;
                }
                case    1:
                {
                    if (contextRingtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(1, position);
                        else
                            requestWriteSettingsAction(1, position);
                    }
                    break;
                }
                case    2:
                {
                    if (contextNotificationAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(2, position);
                        else
                            requestWriteSettingsAction(2, position);
                    }
                    break;
                }
                case    3:
                {
                    if (contextAlarmAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtoneAction(3, position);
                        else
                            requestWriteSettingsAction(3, position);
                    }
                    break;
                }
                case    4:
                {
                    if (contextShareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null)
                            {
                                String shareText = buildNowPlayingText(trackItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case    11:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null)
                        {
                            if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
                            {
                                // The play and load PendingIntents each get a fresh code from
                                // RequestCodes.next, so neither is matched to the other or to one
                                // created earlier with the same code.
                                int requestCode = RequestCodes.next();
                                Playlist currentList = playlist;
                                String trackTitle = selectedTrack.title;
                                // The play intent carries the row index, player type 3, the list
                                // id, the manager's action prefix, the title when non-empty, and a
                                // PendingIntent for the manager's load of the saved list.
                                Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                if (currentList != null)
                                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentList.id);
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265003_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                                Intent loadIntent = Radio265003_PlaylistManager.createLoadIntent(this, "Radio265003_playlist.json");
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (autoplayIntent != null)
                                {
                                    // With the cache service bound it downloads directly;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // with AUTOPLAY true and the autoplay PendingIntent.
                                    if (audioCacheService != null)
                                        audioCacheService.download(selectedTrack.uri, false, true, autoplayIntent);
                                    else
                                    {
                                        Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();

                                Analytics.logEvent("Radio",
                                        "Play",
                                        "Radio265003");
                            }
                        }
                    }
                    break;
                }
                case    12:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null)
                        {
                            if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream())
                            {
                                // Same fallback as above, but the intent asks for no autoplay and
                                // carries no PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.queueDownload(selectedTrack.uri);
                                else
                                {
                                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case    13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null)
                        {
                            audioCacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;
                }
                case    14:
                case    15:
                {
                    playTrack(position);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio",
                            "Play",
                            "Radio265003");
                    break;
                }
                case    16:
                {
                    boolean result = false;
                    // Pause acts only when the row is the current index of the list the service
                    // holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        result = playlist.isCurrentIndex(position);
                    if (result)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case    17:
                {
                    boolean result = false;
                    // Stop follows the same rule as pause: only the service's current row of this
                    // list.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        result = playlist.isCurrentIndex(position);
                    if (result)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case    18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean forceRefresh = false;
                        boolean result = false;
                        // The current row is stopped first. Saved progress for the row is reset to
                        // 0 in either case, but without the cache service a non-current row
                        // changes nothing and gets no redraw.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            result = playlist.isCurrentIndex(position);
                        if (result)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            forceRefresh = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                forceRefresh = true;
                            }
                        }
                        if (forceRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case    19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the entry is deleted directly;
                                // otherwise a DELETE intent with the URI starts the service for
                                // it.
                                audioCacheService.deleteItem(selectedTrack.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the ringtone types sent by requestRingtoneAction, paired with
        // pendingPermissionItem. A denied or cancelled request simply drops the pending pair;
        // other codes go to super. The pair is cleared in every case.
        switch (requestCode)
        {
            case    1:  // set ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case    2:  // set notification sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case    3:  // set alarm sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Accepts only the three RingtoneManager TYPE_ constants, not the 1 to 3 codes; anything else
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String text = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                text = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                text = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                text = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " +  ringtoneType);
            }
        }
        return text;
    }

    /**
     * Checks in order that external storage is mounted, that a list and a valid row exist, that
     * the row is not a live stream, and, for TYPE_RINGTONE only, that the device has a phone
     * radio; the first failure shows its own toast. Otherwise SetRingtoneService receives the
     * item, the list's folder and the type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads a content ad into contentAdLayout after the base class's delayed load, the same
        // call onCreate makes.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list, restores
     * dialog and menu state, then decides where the playlist comes from. If the manager is idle
     * and the resources need no expansion, the list is built here from the four arrays; if they
     * need expansion, the saved list is loaded. If the manager is busy, only the flags are set,
     * and the spinner starts while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265003_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restores the track-info state saved by onSaveInstanceState; a restored pendingTrack
            // means a fetch was running and is remembered as gettingTrackInfo.
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_DETAILS_SHOWING);
            lastBadHtml = savedInstanceState.getString(TRACK_DETAILS_LAST_BAD);
            pendingTrack = savedInstanceState.getParcelable(TRACK_DETAILS_PENDING_TRACK);
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_DETAILS_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_DETAILS_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_DETAILS_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_DETAILS_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_DETAILS_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DETAILS_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_DETAILS_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(INITIAL_PROGRESS_REQUEST);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh launch; a recreated activity gets -1, so
            // rotating does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification gives false, a plain fresh launch gives
        // true, and any recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Radio265003_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio265003_track_types,
                    R.array.Radio265003_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio265003/radio_playlist_1041433_437239_265003";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio265003_track_files,
                        R.array.Radio265003_track_titles,
                        R.array.Radio265003_track_descriptions,
                        R.array.Radio265003_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistModeDefault();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
            else
            {
                needRefresh = true;
                // A maxAge of 0 is passed while track info is being fetched or shown, otherwise 24
                // hours.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 86400000L);
            }

        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio265003_track_types,
                        R.array.Radio265003_track_files);
                // needRefresh follows expandability only on a fresh start; after recreation the
                // restored value stands.
                needRefresh = playlistExpandable;
            }
            if (Radio265003_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying player type 3; serviceBinding blocks a second bind
        // until onStop resets it.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager, and the null checks keep a
        // repeated onStart from registering a second copy.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes from a service bound earlier; on the first start audioService is still null
        // and onServiceConnected does this once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning from the background, an expandable list is expanded again when the manager
        // last expanded it, or reloaded with a 24-hour limit when it last saved it.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus plStatus = Radio265003_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the scroll position on every pause lets refreshList restore it wherever the list
        // is rebuilt.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved through the manager unless a save is already running.
        if (playlistExpandable)
        {
            boolean bSavingPlaylist = Radio265003_PlaylistManager.isSaving(this);
            if (!bSavingPlaylist)
                savePlaylist();
        }

        if (asyncLoader != null)
        {
            asyncLoader.cancel(true);
            asyncLoader = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Removing the ticks from both views stops progressUpdater, which reposts itself on
        // whichever view it last used.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Dropping the cached views forces fresh lookups, which the Stopped handler and
        // setTrackTitle perform.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown. Closing
     * the details dialog by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_DETAILS_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            }
            case TRACK_DETAILS_PROGRESS:
            {
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling the progress dialog also cancels the running fetch
                                // and forgets its track.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrack = null;
                                    removeDialog(TRACK_DETAILS_PROGRESS);
                                }
                            }
                        });
                dialog = progDlg;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the details dialog, each optional section (artist, album, year, stream, description)
     * shows its heading, divider and text only when its string is non-empty. For the progress
     * dialog it starts the fetch for pendingTrack: a StreamInfoTask for live streams not matching
     * lastBadHtml, an AssetInfoTask for assets, a RemoteInfoTask otherwise; without a pending
     * track an error task is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case    TRACK_DETAILS_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View div;
                    TextView content;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    div = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (div != null)
                            div.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null)
                        {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    div = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (div != null)
                            div.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null)
                        {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    div = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (div != null)
                            div.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null)
                        {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    div = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (div != null)
                            div.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null)
                        {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    div = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (div != null)
                            div.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (content != null)
                        {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // scroll to previous location here
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting defers the scroll until after the pending layout pass,
                                // so the restored offset can be reached once the text is laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case    TRACK_DETAILS_PROGRESS:
            {
                if (pendingTrack != null)
                {
                    AudioItem info = pendingTrack;

                    if (info.type.isLiveStream())
                    {
                        if (isNewLastBad(info.uri))
                        {
                            pendingTrack = info;
                            Radio265003TrackLoadListener listener = new Radio265003TrackLoadListener(this, info);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{info.uri});
                        }
                        else
                            showTrackInfo(info, StreamInfo.empty());
                        break;
                    }
                    else
                    {
                        pendingTrack = info;
                        Radio265003TrackDetailsCallback callback = new Radio265003TrackDetailsCallback(this, info);
                        if (info.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try
                            {
                                String filename = info.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                String assetPath;
                                // Example: folder "Radio265003" and uri "a.mp3" open asset
                                // "Radio265003/a.mp3"; a null or empty folder opens "a.mp3".
                                if (basePath != null && (!"".equals(basePath)))
                                    assetPath = basePath + "/" + filename;
                                else
                                    assetPath = filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the info is shown from the item alone through a posted task.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (mainHandler != null)
                                    mainHandler.post(new Radio265003ShowTrackInfoTask(this, info));
                            }
                            break;
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{info.uri});
                        }
                        break;
                    }
                }
                else
                {
                    if (mainHandler != null)
                        mainHandler.post(new Radio265003ShowTrackErrorTask(this));
                }
                break;
            }
        }
    }

    /**
     * Persists fetch state, dialog contents, the scroll offset (only while the details dialog
     * shows), the menu flags and the status text; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
            bundle.putParcelable(TRACK_DETAILS_PENDING_TRACK, pendingTrack);
        bundle.putString(TRACK_DETAILS_LAST_BAD, lastBadHtml);
        bundle.putBoolean(TRACK_DETAILS_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_DETAILS_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_DETAILS_TITLE, trackInfoTitle);
        bundle.putString(TRACK_DETAILS_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_DETAILS_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_DETAILS_YEAR, trackInfoYear);
        bundle.putString(TRACK_DETAILS_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_DETAILS_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(INITIAL_PROGRESS_REQUEST, progressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info fetch so its result is not delivered to a destroyed
        // activity, and drops the service reference.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        // Stopped at destroy, not stop: onServiceConnected does not start blinking again.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Compared with live stream URIs by isNewLastBad; volatile makes a write on one thread visible
     * to reads on others.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; saved in the bundle so a recreated activity knows a
     * fetch was running.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same
     * constant for a value to survive recreation.
     */
    private static final String TRACK_DETAILS_PENDING_TRACK = "GettingTrackInfo";
    private static final String TRACK_DETAILS_LAST_BAD = "LastBad7Html";
    private static final String TRACK_DETAILS_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_DETAILS_TITLE = "TrackInfoTitle";
    private static final String TRACK_DETAILS_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_DETAILS_ARTIST = "TrackInfoArtist";
    private static final String TRACK_DETAILS_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_DETAILS_YEAR = "TrackInfoYear";
    private static final String TRACK_DETAILS_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DETAILS_SCROLLY = "TrackInfoScrollY";
    private static final String INITIAL_PROGRESS_REQUEST = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; any other id
     * goes to the base class.
     */
    private static final int TRACK_DETAILS_DIALOG = 2;
    private static final int TRACK_DETAILS_PROGRESS = 3;
    boolean showingTrackInfo;
    /**
     * Non-null while a track-info fetch runs; cancelled by the progress dialog's cancel listener
     * and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
}
