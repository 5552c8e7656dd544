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

/**
 * Acts as its own click listener for the playback buttons and as the row-click and context-menu
 * listener handed to AudioListAdapter, so all button and row input arrives in onClick, onItemClick
 * and onCreateItemContextMenu below.
 */
public class Radio264120 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Set up in onCreate; refreshPlaylistView and savePlaybackState use the layout manager to
     * restore and store the scroll position under the listIndex preference key.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate, which must run before onStart because every receiver below is
     * registered through it rather than with the global context.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver reference is non-null exactly while registered: onStart creates and registers
     * one only when its field is null, and onStop unregisters it and nulls the field, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; cleared
     * after a play attempt for track 0 in onServiceConnected or refreshPlaylistView, so track 0 is
     * tried at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track-info dialog (id 2) is meant to be on screen; it is saved and restored,
     * and when true on recreation onCreate loads the playlist with a maximum age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2; onPrepareDialog fills its text views and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied by a
     * posted scrollTo after the description is set; each fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog: the loaders and showTrackInfo write them
     * on the main thread, onPrepareDialog reads them, and all of them pass through the saved state
     * so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details were asked for from the context menu; onPrepareDialog for id 3 reads it
     * to choose a loader, and it is parceled into the saved state, where its presence makes
     * onCreate pass a maximum age of 0 to the playlist load.
     */
    AudioItem pendingTrack;
    /**
     * The running details task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each completion and failure path sets it back to null.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup
     * and is shown with StreamInfo.empty(). Declared volatile so a write from one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested keeps onStart from issuing a second bindService while the first is still
     * pending; onStop resets it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * The last text passed to setTrackTitle, saved in the instance state; the receiver compares it
     * with the no_track string to decide whether a stop should blank the title line.
     */
    private String statusText;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; if that reference yields null, the
            // null checks below skip all service work, although serviceBound is still set to true.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes time, title and buttons now that a service exists; updatePlaybackUi itself
            // does nothing unless the service holds this activity's playlist.
            updatePlaybackUi();

            /* Start blinker if paused. */
            if (audioService != null)
            {
                // onStop stopped the blinker; starting it here makes the time text blink again
                // when the activity comes back to a playlist the service has paused.
                if (isPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // Three cases follow: the service has no playlist or an empty one and adopts ours; the
            // service holds the same playlist, so this activity adopts the service's instance with
            // its current index and state and points the adapter at it; or the service holds
            // another playlist, which is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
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
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent wins over the default auto-play of
                // track 0. Both flags are cleared afterwards so the track starts only once per
                // connection. As in refreshPlaylistView, either starts only when the service is
                // idle, or is paused on a different playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on a different station's playlist gives true and the
                // requested track starts; a service paused on this same playlist gives false, so
                // reopening the screen does not restart a paused track.
                boolean mayPlay = audioService.isStopped() || ((audioService.isPaused()) && (isSamePlaylist == false));
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once this connection is made, the download, queue, cancel and delete context actions
            // call the service directly instead of sending intents to AudioCacheService, and
            // CacheSyncTask can read its records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the cache file audio_cache.dat first and then asks for the activity-specific
            // file to be loaded, in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playbackTicker = null;
        }
    };

    private Playlist playlist;
    /**
     * Passed to StationNames.getName when a share message would otherwise be empty.
     */
    int stationId = -1;
    /**
     * Together these hold which sound type waits on a permission step (request code 1 ringtone, 2
     * notification, 3 alarm) and which playlist index it is for; -1 means nothing is pending. They
     * survive the trip to the system write-settings screen and the runtime permission prompt, and
     * are reset on denial, cancellation or once the request is dispatched.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    /**
     * One toast reused by showToast, so quick mode changes replace the visible message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * True when the playlist comes from expandable resources; it decides whether onStop saves the
     * list and whether onRestart reloads or re-expands it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Views are looked up lazily on first use; onStop nulls the seek bar and title references so
     * they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Non-null only while the options menu keeps the refresh item; the start and stop animation
     * helpers expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader playbackTicker;

    /**
     * These flags gate both the context-menu entries and the handling in onContextItemSelected;
     * the three sound flags start false, so with them unchanged the ringtone, notification and
     * alarm entries never appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Each run of the blinker's runnable applies blinkVisible to the time text and then flips it,
     * so successive runs alternate visible and invisible. The receiver starts it on Paused and
     * stops it, forcing the view visible, on Stopped, Preparing and Playing.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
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

    /**
     * Created during construction on the main thread, so runnables that the info loaders post
     * through it perform their dialog and field updates on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * startProgressWhenReady records that a refresh animation was wanted before the menu item
     * existed, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
     * refresh item stays in the menu. Both are kept in the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh launch, otherwise -1;
     * it is consumed once, by whichever of onServiceConnected or refreshPlaylistView first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String stateName;

            if (!isPlaylistPlaying())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");

                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the extra is missing, so every STATE_CHANGED broadcast
                // must carry a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Stopped:
                        // The seek bar is looked up only here; the Preparing branch and the
                        // position broadcast use it only once it has been found.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        /* Show blinker text when playback is stopped. */
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks the title unless the title line currently shows the
                        // no_track message, which is left in place.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Shows the name of the track being prepared and resets the time display,
                        // since no position exists yet.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        /* Show blinker text when track is selected. */
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also queues progressUpdater, which keeps the time and
                        // seek bar moving once a second while playing.
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        /* Show blinker text while playing. */
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Update the list adapter, which uses the playback state to format its rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is formatted by TimeFormatter for the time
                // text whether or not the seek bar has been found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; non-empty text arriving while the
                // service is Stopped is blanked unless the title already shows no_track. Example:
                // title "Song A", state Stopped, new text "Song B" gives an empty title.
                boolean empty = (text == null) || (text.length() == 0);

                if (empty)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio264120_PlaylistManager; the new list is taken from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Compared before playlist is replaced, so it checks the service against the old
                // list; a service with no playlist counts as the same and adopts the new one.
                // Without a service it stays false, which keeps the audioService calls below from
                // running on null.
                boolean wasSamePlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasSamePlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }

                // Repeat mode carries over from the old list (OFF if none) and shuffle comes from
                // getPlaylistOrder, called while playlist still holds the old list, so a reload
                // keeps the user's modes.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio264120_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist keeps the service's current track where it can,
                    // refreshPlaylistView then binds the adapter and may auto-play, and
                    // savePlaylist writes the loaded list back through the manager.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (wasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation, which the EXPANDED branch or
                // an ERROR_EXPANDING status stops.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list, except that nothing is saved here, because
                // the expand request already asks the manager to save after expanding, and the
                // blinker is not restarted.
                boolean wasSamePlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    wasSamePlaylist = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio264120_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no playlist, so the refresh animation never stays
                // on after an expansion result.
                stopRefreshAnimation();
            }
            else if ("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for a name outside PlaylistStatus; only an expansion error stops
                // the refresh animation, while load and save errors leave the screen as it is.
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Hand the new playlist to the audio service, keeping the current track if it is the same playlist. */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both a service and a new list exist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // matches compares the service's list with the playlist field; the only caller
                // sets that field to newPlaylist first, so here both refer to the same object.
                if (servicePlaylist.matches(playlist) == false)
                {
                    // A service playing some other playlist is left alone: returning here skips
                    // setPlaylist, so that playlist keeps playing.
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                        return;

                    // The service's current track is located in the new list: the saved index is
                    // kept if that slot of the service's list still holds the playing item,
                    // otherwise the item is searched by equality and then by uri. Example: if the
                    // playing track X is found at 4 in the new list, the new current index becomes
                    // 4.
                    int saveIndex = servicePlaylist.getCurrentIndex();
                    if ((saveIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(saveIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            saveIndex = newPlaylist.indexOf(track);
                            if (saveIndex == -1)
                                saveIndex = newPlaylist.indexOfUri(track.uri);
                        }
                        else
                            saveIndex = -1;
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(saveIndex))
                        newPlaylist.setCurrentIndex(saveIndex);
                }

                // Copying the service state lets savePlaybackState store what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False with no cache service or a null or empty path; otherwise the cache service resolves
     * the name to a file path and the file system is checked. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264120_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEvent()
    {
        // Always yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (bindRequested == false))
        {
            bindRequested = true;
            // The bind intent carries the START action and the PLAYER_TYPE extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent audioService = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The service broadcasts for state, title, position, track and error changes all go to
            // one receiver, which sorts them by action.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // All five manager actions, including save and error, go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Covers the case where the service is already connected; otherwise onServiceConnected
        // repeats this refresh.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is not saved while the manager is itself saving or expanding.
        if ((playlistExpandable) && (Radio264120_PlaylistManager.isSavingOrExpanding(this) == false))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only happens for a live connection; both flags are reset so the next onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();

        // progressUpdater may be queued on either view, so both queues are cleared to stop the
        // one-second ticks while the screen is not visible.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Nulling these makes the next lookups find fresh views, and a null title view is what
        // makes updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // The details lookup is cancelled so no result arrives for a destroyed activity;
        // audioService is cleared with it.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position, player state and current track each time the activity leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed: status EXPANDED triggers a new expansion, status
        // SAVED a load that accepts a saved file at most 86400000 ms (24 hours) old.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio264120_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applied to both the activity's and the service's playlist objects, which can be distinct,
     * and stored under PLAYLIST_MODE, which getPlaylistOrder reads before either list.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String description)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before getPlaylistOrder
                // next reads it.
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
            showToast(description);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing
        // its playlist; the mode is also stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
            showToast(description);
    }

    /* The configured default order; the fallbacks only apply when no default is configured. */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        SharedPreferences prefs = getPrefs();
        // A stored name outside ShuffleMode makes valueOf throw. Example: nothing stored, no
        // playlist and no service gives SEQUENTIAL; nothing stored but a playlist present returns
        // that playlist's mode, which may itself be null.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylist()
    {
        // The intent only names the target file; the playlist itself reaches the manager through
        // its static setter.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.SAVE", null, this, Radio264120_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264120_playlist.json");

        Radio264120_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * notOlderThan is the maximum age in milliseconds passed to the manager for the saved file;
     * onCreate passes 0 when the info dialog was open or a lookup was pending, otherwise one day.
     */
    private void loadPlaylist(long notOlderThan)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.LOAD", null, this, Radio264120_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264120_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", notOlderThan);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // The application context is used so the started request does not hold this activity.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264120_PlaylistManager.class);

        // A skeleton playlist with the identity fields (path, source, shuffle from
        // getPlaylistOrder, repeat OFF, class name as id) is published first; the intent then
        // names the resource arrays for files, titles, descriptions and types, the JSON file, and
        // asks for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264120/radio_playlist_1041433_437239_264120";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264120_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264120_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264120_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264120_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264120_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264120_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until the EXPANDED branch or an expansion error stops it.
        startRefreshAnimation();
    }

    private void updatePlaybackUi()
    {
        // Nothing happens unless the service holds this activity's playlist.
        if (audioService != null)
        {
            if (isPlaylistPlaying())
            {
                if (audioService.hasTrack() == false)
                    setCurrentTimeText("0:00");
                else
                {
                    // The title is only reloaded from the service when the view reference was
                    // cleared, as after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // Removing before posting keeps a single one-second update chain on
                            // this view instead of stacking a new one on each call.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever a service exists and holds a playlist that isSamePlaylist accepts as ours,
     * whatever the playback state.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService == null)
            return false;
        return (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayButtons(boolean playing)
    {
        // Exactly one of play and pause is visible; pause shows only when playing is true and the
        // service holds our playlist. Example: playing true but another playlist in the service
        // leaves play visible.
        boolean playVisible = !playing || (isPlaylistPlaying() == false);

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playVisible == false)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playVisible == false)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both colours start at 0xdfffffff and are replaced by applyColorTheme.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarSwatchColor;

    private void applyColorTheme(int backgroundColor)
    {
        // -1 means no colour was supplied: the toolbar theme's primary colour is taken when the
        // theme attribute resolves, otherwise toolbarColor keeps its previous value. The play,
        // pause and stop icons and both text views are then tinted with toolbarColor.
        if (backgroundColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                backgroundColor = textColor;
                toolbarColor = textColor;
            }
        }
        else
        {
            toolbarColor = backgroundColor;
        }

        toolbarTextColor = toolbarColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // The accent colour of the toolbar theme, resolved with toolbarColor as the fallback
            // argument, is stored as the text colour.
            int textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
            toolbarTextColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the controls background unchanged; the text colour then goes
        // through applyColorTheme, where -1 again means taking the theme colour.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout playbackControlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (playbackControlsView != null)
                playbackControlsView.setBackgroundColor(toolbarSwatchColor);
        }

        applyColorTheme(textColor);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest title.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private boolean canWriteSettings()
    {
        boolean exportResult = true;

        // Before API level 23 (M) there is no runtime grant for writing system settings, so the
        // answer is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            exportResult = Settings.System.canWrite(this);

        return exportResult;
    }

    private boolean hasTelephony()
    {
        boolean exportResult = false;

        // A missing TelephonyManager counts as telephony present; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                exportResult = true;
        }
        else
        {
            exportResult = true;
        }

        return exportResult;
    }

    private void requestWriteSettingsPermission(int requestCode, int param)
    {
        // Stored before the dialog so the request can resume in onActivityResult after the
        // settings screen returns.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = param;

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system write-settings screen for this package with
                            // request code 50, which onActivityResult checks; Cancel, back and any
                            // other button clear the pending request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void requestRingtonePermission(int requestCode, int index)
    {
        // Recorded first, so the rationale dialog and onRequestPermissionsResult both find the
        // request and index.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = index;

        // Without storage permission, a rationale dialog is shown when the platform advises one,
        // otherwise the permission is requested directly; either way this call returns and the
        // flow finishes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code, which equals the requestCode
                                    // passed in, so the result arrives under the sound type's
                                    // number.
                                    ActivityCompat.requestPermissions(Radio264120.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // With permission already granted, request codes 1, 2 and 3 go straight to ringtone,
        // notification and alarm; the pending pair is cleared afterwards.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio264120.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setAsRingtone(int index, int ringtoneType)
    {
        // The checks run in order: external storage mounted, playlist present, a valid index
        // holding an item, not a live stream, and for the ringtone type a device with telephony.
        // Each failure shows a long toast and stops.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            String soundName = getSoundTypeName(ringtoneType);

            String message = getString(R.string.unable_to_set_no_external_storage, soundName);
            int timeout = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, message, timeout);
            toast.show();
            return;
        }

        if (playlist != null)
        {
            AudioItem track = null;
            if (playlist.isValidIndex(index))
                track = playlist.getItem(index);
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    String soundName = getSoundTypeName(ringtoneType);

                    String message = getString(R.string.unable_to_set_live_stream, soundName);
                    int timeout = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(this, message, timeout);
                    toast.show();
                    return;
                }

                if (hasTelephony() == false)
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        int timeout = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, message, timeout);
                        toast.show();
                        return;
                    }
                }

                // Only after every check passes are the item, the playlist folder and the sound
                // type handed to SetRingtoneService.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", track);
                setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
            else
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                int timeout = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(this, message, timeout);
                toast.show();
            }
        }
        else
        {
            String message = getString(R.string.error_no_playlist);
            int timeout = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, message, timeout);
            toast.show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int typeId = 0;

        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers here pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    private void refreshPlaylistView()
    {
        // Nothing happens before onCreate has created the list view.
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as row-click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio264120));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Activity-private preferences, separate from the getPrefs file that holds the modes;
        // savePlaybackState writes listIndex here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without both a playlist and a service nothing is consumed, so onServiceConnected can
        // still try later; reaching either branch always ends by clearing autoPlayPending, and the
        // explicit track is cleared whether or not it played.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (isSamePlaylist == false)))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (isSamePlaylist == false)))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed-name preferences file holding the PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; otherwise the single toast gets the new text and is
        // shown again.
        if ((message != null) && (message.length() > 0))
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key written here is read back with the same string in onCreate, so renaming one
        // side silently breaks restoring.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the info dialog is showing; otherwise the last
        // stored value is not written.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows the current position and, while the service is still playing, reposts
            // itself after 1000 ms on the seek bar if one is known, otherwise on the time view, so
            // the chain ends by itself when playback stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is handed to the seek bar as is, where ProgressBar
                        // clamps it to its minimum, and the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // 1 sec.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    // 1 sec.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startRefreshAnimation()
    {
        boolean startProgress = true;

        // Activate refresh button animation, or remember to do so once the menu item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        // True only when the menu item did not exist yet; onCreateOptionsMenu calls this method
        // again once the item is found, and stopRefreshAnimation clears the flag.
        startProgressWhenReady = startProgress;
    }

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with the
     * service's playback, in the background, and returns whether any record changed so
     * onPostExecute redraws the list once. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264120 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.playlist;
            boolean atLeastOneUpdated = false;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Cached files only count on Wi-Fi: off Wi-Fi every record marked cached is
                // unmarked, since the existence check is combined with this flag.
                boolean isCacheAllowed = NetworkState.isWifi();
                boolean isQueueAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays another list, currentTrack is AudioItem.empty(), so
                    // no item of this list is treated as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentTrack);

                        if (activity.audioCacheService.isAvailable(url))
                        {
                            CacheItem cachedItem = activity.audioCacheService.getItem(url);
                            // A cached record whose file is gone, or any cached record off Wi-Fi,
                            // is unmarked; a DOWNLOADED record not yet marked becomes cached if
                            // its file exists and falls back to NONE otherwise.
                            if (cachedItem.cached)
                            {
                                if (((isCacheAllowed) && (activity.cachedFileExists(cachedItem.fileName))) == false)
                                {
                                    /* File no longer exists or could not be accessed. */
                                    activity.audioCacheService.markCached(url, false);
                                    atLeastOneUpdated = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if ((isCacheAllowed) && (activity.cachedFileExists(cachedItem.fileName)))
                                    activity.audioCacheService.markCached(url, true);
                                else
                                    /* File no longer exists or could not be accessed. */
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                atLeastOneUpdated = true;
                            }

                            // The state comes from the cachedItem object fetched before the
                            // updates above.
                            CacheItem.CacheState status = cachedItem.state;

                            // Queued items are queued again only when downloads are allowed and
                            // the item is downloadable and not a live stream; a record left
                            // PLAYING or STREAMING for anything but the service's current track is
                            // set to STOPPED.
                            if (isQueueAllowed && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && (item.type.isLiveStream() == false))
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                && ((samePlaylist == false) || (isCurrent == false)))
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                atLeastOneUpdated = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged when stopped.
                        if ((samePlaylist) && (isCurrent))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                atLeastOneUpdated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                atLeastOneUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file existence is reconciled; playback states are
                    // left alone.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.audioCacheService.isAvailable(url) == false)
                            continue;

                        CacheItem cachedItem = activity.audioCacheService.getItem(url);
                        if (cachedItem.cached)
                        {
                            if ((isCacheAllowed) && (activity.cachedFileExists(cachedItem.fileName)))
                                continue;

                            /* File no longer exists or could not be accessed. */
                            activity.audioCacheService.markCached(url, false);
                        }
                        else
                        {
                            if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if ((isCacheAllowed) && (activity.cachedFileExists(cachedItem.fileName)))
                                activity.audioCacheService.markCached(url, true);
                            else
                                /* File no longer exists or could not be accessed. */
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }

                        atLeastOneUpdated = true;
                    }
                }
            }

            return new Boolean(atLeastOneUpdated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean atLeastOneUpdated = (Boolean) result;
            // Cancelled runs and runs with no change skip the redraw.
            if ((isCancelled() == false) && (atLeastOneUpdated))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private void stopRefreshAnimation()
    {
        // Stop the refresh button animation.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
        // animation.
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264120_activity_title);

        /* Inflate music playback controls. */
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // The stub is replaced by the radio_controls layout; with NO_ID the inflated view
            // keeps the id from its own layout instead of taking one from the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View subView = viewStub.inflate();
            if (subView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Each button is looked up once and wired to onClick; a missing button is simply not
        // wired.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view is dereferenced without a check, so audio_main must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean forceRefreshPlaylist = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a details lookup was under way, which makes the load
            // below pass a maximum age of 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                forceRefreshPlaylist = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText for the receivers'
            // comparisons.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean switchedToStream = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it is -1, so the
            // same track is not started again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            switchedToStream = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not opened from the notification plays track 0 once the service and the
        // playlist are both ready.
        autoPlayPending = (savedInstanceState == null) && (switchedToStream == false);

        // If the manager is already loading or expanding, no new request is sent and the result is
        // awaited through PlaylistManagerReceiver.
        if (Radio264120_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            /* Check if the default playlist is expandable, and should be refreshed from the resource files. */
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264120_track_types, R.array.Radio264120_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a normal launch gives 24*60*60*1000 = 86400000 ms, one day; an open
                // info dialog or a pending lookup gives 0.
                long maxAge = ((showingTrackInfo) || (forceRefreshPlaylist)) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                /* Playlist cannot be expanded. Build it from the resource arrays. */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264120/radio_playlist_1041433_437239_264120";
                // The non-expandable list is built here from the four resource arrays, with the
                // same path, source, order and id as an expanded one; refreshPlaylistView runs
                // before the service is bound, so any auto-play waits for onServiceConnected.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264120_track_files, R.array.Radio264120_track_titles, R.array.Radio264120_track_descriptions, R.array.Radio264120_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation playlistExpandable already came from the saved state, so only a
            // fresh launch recomputes it; the animation is restarted if an expansion is still
            // running.
            if (savedInstanceState == null)
            {
                /* Check if the default playlist is expandable, and should be refreshed from the resource files. */
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264120_track_types, R.array.Radio264120_track_files);
            }
            if (Radio264120_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is recorded.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColorTheme to take the toolbar theme's colour.
        applyColorTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        /* Show the share MenuItem on the toolbar if sharing from the menu is enabled. */
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        /* Show the refresh MenuItem on the toolbar if needed. */
        if (needRefreshAction)
        {
            // The refresh item is only kept when a refresh is possible; a refresh animation
            // requested before the menu existed is applied now that the item is found.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.share:
            {
                String message = "";

                // Message priority: the service's now-playing text unless it is no_track, with the
                // uri appended for remote items; else describeItem of the playlist's current item;
                // else the station name. Example: text "Song", remote uri u gives
                // listening_to("Song") followed by a space and u.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (nowPlaying.equals(getString(R.string.no_track)) == false))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            // Shuffle items set the order without a toast, and handled stays false, so the
            // superclass also receives the selection.
            case R.id.shuffle_mode_off:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            // Repeat items only count as handled when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent to the service as an intent with its stop action rather than by
                    // a direct call.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position and current track are stored before the list is rebuilt from
                // the resource arrays.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264120");
                handled = true;
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            default:
                break;
        }

        return handled ? true : (super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // The item id carries the playlist index and the group id the action; an id of -1 goes to
        // the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId)
        {
            // Groups 1 to 3 are the sound types and double as the permission request codes; each
            // passes through the write-settings step when needed before the storage-permission
            // step.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares one row's description, or the station name when that description is empty; a
            // missing playlist or item shows a toast instead.
            case 4:
            {
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem itemAtIndex = playlist.getItem(index);

                        if (itemAtIndex != null)
                        {
                            String message = describeItem(itemAtIndex);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                            intent = new Intent();

                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        int resId = R.string.error_no_playlist;
                        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
            }
            break;

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        // Remembering the track and showing dialog 3 makes onPrepareDialog start
                        // the details lookup for it.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            }
            break;

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    // Download-then-play only applies to downloadable tracks that are not live
                    // streams.
                    if ((track != null) && (track.isDownloadable()) && (track.type.isLiveStream() == false))
                    {
                        // The PLAY intent carries the index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a pending LOAD
                        // intent for the playlist file; two separate RequestCodes.next() values
                        // keep the two PendingIntents distinct.
                        int requestCode = RequestCodes.next();
                        Intent service;

                        Playlist sourcePlaylist = playlist;

                        String title = track.title;

                        service = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        service.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        if (sourcePlaylist != null)
                            service.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", sourcePlaylist.id);

                        service.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264120_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false))
                            service.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

                        Intent loadIntent = Radio264120_PlaylistManager.createLoadIntent(this, "Radio264120_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        service.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingServiceIntent = PendingIntent.getService(this, requestCode, service, 0);
                        // Without a PendingIntent nothing is downloaded; the toast reports it and
                        // the selection counts as handled.
                        if (pendingServiceIntent == null)
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            int timeout = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(this, message, timeout);
                            toast.show();
                            return true;
                        }

                        // The bound cache service gets the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same PendingIntent to start
                        // playback.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, true, pendingServiceIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);

                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264120");
                    }
                }
            }
            break;

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && (track.isDownloadable()) && (track.type.isLiveStream() == false))
                    {
                        // Queues the download without autoplay, directly when the cache service is
                        // bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(track.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

            case 14:
            case 15:
            {
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264120");
            }
            break;

            case 16:
            {
                // Pause and stop only act on the current track of our playlist in the service; for
                // any other row they do nothing.
                if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case 17:
            {
                if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;

            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    // For the current, playing track of our playlist, playback stops and its saved
                    // progress is zeroed; for any other track only the progress is zeroed, which
                    // needs the cache service. The list redraws only if something was reset.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(index), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(track.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which the adapter may report for a row no longer in the list, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264120");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action number that
        // onContextItemSelected switches on; the ringtone entry also needs telephony.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private boolean isNewHtml(String html)
    {
        // True for a non-null uri that differs from lastBadHtml; null is never new.
        return ((html != null) && (html.equals(lastBadHtml) == false));
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The lookup state is cleared at once; the dialog work is posted so it runs on the main
        // thread whichever thread delivered the result.
        trackInfoLoader = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        String shoutcastNotes = "";
                        // The != compares references, so only the very object returned by
                        // StreamInfo.empty() counts as empty; for real info the title gets the
                        // song title after a blank line and the notes list online status,
                        // listeners, peak, maximum and bitrate.
                        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                        {
                            String newLine = System.getProperty("line.separator");
                            String streamName = streamInfo.getSongTitle();
                            // The song title is dereferenced without a null check, so getSongTitle
                            // must return a string.
                            if (streamName.length() > 0)
                                trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
                            else
                                trackInfoTitle = item.title;

                            shoutcastNotes =
                                getString((streamInfo.status != 0)
                                              ? R.string.metadata_status_online
                                              : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners,
                                                                                                        Integer.valueOf(streamInfo.currentListeners),
                                                                                                        Integer.valueOf(streamInfo.uniqueListeners))
                                                                                     + newLine + getString(R.string.metadata_peak_listeners,
                                                                                                           Integer.valueOf(streamInfo.peakListeners)) + newLine + getString(R.string.metadata_max_listeners,
                                                                                                                                                           Integer.valueOf(streamInfo.maxListeners))
                                                                                                                                                     + newLine
                                                                                                                                                     + getString(R.string.metadata_bitrate,
                                                                                                                                                                 Integer.valueOf(streamInfo.bitrate));
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Stream lookups have no artist, album or year, so those sections are
                        // hidden when the dialog is prepared.
                        trackInfoShoutcast = shoutcastNotes;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                });
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the return from the write-settings screen; the grant is checked again
        // instead of trusting resultCode, and only a still-pending pair resumes at
        // requestRingtonePermission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1))
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        /* Save the first fully visible track as the list position. */
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, meaning no row is fully visible, is stored as 0.
        if (first == -1)
        {
            first = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        editor.putInt("listIndex", first);

        if (playlist != null)
        {
            // playerState is dereferenced, so the playlist must have a state before this runs.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grant array, as when the request is interrupted, counts as denial; the
                // pending pair is cleared for every request code afterwards.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    private void playTrack(final int index)
    {
        // The current index is set before anything else, so the list remembers the choice even
        // when no service is bound yet.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The track comes from the adapter, so a missing adapter or an index it cannot resolve
        // ends the call before the service is touched.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track == null)
            return;

        if (audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

        startService(serviceIntent);
        // Clearing the title view makes updatePlaybackUi reload the title from the service for the
        // new track.
        trackTitleView = null;
        // If no connection exists yet, the same intent is used to bind; otherwise the controls are
        // refreshed at once.
        if (serviceBound == false)
        {
            bindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    private String describeItem(AudioItem item)
    {
        // A title with extra details gets them in parentheses, for example "T" with album "A" and
        // year "1999" gives "T (A, 1999)"; remote items append a space and the uri. Without a
        // title the uri alone is used, or nothing. The result is always wrapped in listening_to.
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    String details = title + " (";

                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;

                    title = details + ")";
                }

                if (item.isRemote())
                    description = ((title.length() > 0) ? title + " " : title) + item.uri;
                else
                    description = title;
            }
            else
            {
                String wasURL = item.uri;
                if ((wasURL != null) && (wasURL.length() > 0))
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
        // load.
        if (id == 2)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing the info dialog clear showingTrackInfo, so the
                            // saved state records it as closed.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

            AlertDialog dialog = builder.create();
            return dialog;
        }
        else if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog only stops a lookup that is still running,
                    // then drops the pending track and the dialog.
                    if (trackInfoLoader != null)
                    {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog for id 2: the title falls back to track_has_no_title, and each
        // optional section (artist, album, year, stream notes, description) hides its heading,
        // divider and text when its value is null or empty.
        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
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
        }
        else if (id == 3)
        {
            // Starts the lookup for the pending track: a live stream uses StreamInfoTask unless
            // its uri equals lastBadHtml, an asset uses AssetInfoTask on an opened descriptor, and
            // anything else uses RemoteInfoTask. Without a pending track the progress dialog is
            // removed.
            final AudioItem requestedTrack = pendingTrack;
            if (requestedTrack != null)
            {
                if (requestedTrack.type.isLiveStream())
                {
                    if (isNewHtml(requestedTrack.uri) == false)
                    {
                        showTrackInfo(requestedTrack, StreamInfo.empty());
                    }
                    else
                    {
                        pendingTrack = requestedTrack;

                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfo streamInfo)
                            {
                                showTrackInfo(requestedTrack, streamInfo);
                            }

                            @Override
                            public void onError(final String url, final int code)
                            {
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{requestedTrack.uri});
                    }
                }
                else
                {
                    pendingTrack = requestedTrack;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // A file whose tags can not be read fails the lookup.
                            if (info == null)
                            {
                                // Falls back to the metadata stored on the item itself.
                                onTrackInfoLoadFailed(requestedTrack, null);
                                return;
                            }
                            final AudioItem track = requestedTrack;
                            trackInfoLoader = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = info.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                            isNewHtml(track.uri);
                                        }
                                    });
                        }

                        private void onTrackInfoLoadFailed(final AudioItem track, String reason)
                        {
                            trackInfoLoader = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = track.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = track.artist;
                                            trackInfoAlbum = track.album;
                                            trackInfoYear = track.year;
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                            isNewHtml(track.uri);
                                        }
                                    });
                        }
                    };

                    if (requestedTrack.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try
                        {
                            // Assets live under the playlist folder when one is set; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetPath = requestedTrack.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && ("".equals(audioFolder) == false))
                                assetPath = audioFolder + "/" + assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own metadata.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = requestedTrack.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = requestedTrack.artist;
                                            trackInfoAlbum = requestedTrack.album;
                                            trackInfoYear = requestedTrack.year;
                                            trackInfoDescription = requestedTrack.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{requestedTrack.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending track there is nothing to load, so the progress dialog is
                // removed on the next main-thread pass.
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            switch (id)
            {
                case R.id.prev:
                {
                    // When the service holds our playlist, previous and next go to the service;
                    // otherwise only the local list's current index moves and the rows redraw.
                    if (isPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next:
                {
                    if (isPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands our playlist to the service and plays its current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264120");
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                    // SEQUENTIAL switches to SHUFFLE; any other value, including null, switches to
                    // SEQUENTIAL, each with a toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    String description = "";
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                    // for the new mode; a missing playlist or mode counts as OFF.
                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            description = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, description);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            description = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, description);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            description = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, description);
                            break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
