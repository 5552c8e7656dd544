/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService by sending it action intents, then mirrors the service's state from local
 * broadcasts. The playlist is either built in memory from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio264542_PlaylistManager, which reports back
 * through PlaylistManagerReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes both. The service connection callback reconciles the activity's playlist with the
 * service's and runs any one-shot autoplay. Context menu entries route to sound setting, sharing
 * and track info; track info uses managed dialogs, progress dialog 3 followed by info dialog 2.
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
import java.lang.ref.WeakReference;

/**
 * Activity for playing a radio station
 */
public class Radio264542 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    //
    // Fields
    //
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Message handler
    private final Handler handler = new Handler();

    /**
     * Passed to StationNames.getName for the fallback share text when no track text is available;
     * this class never assigns it, so the -1 it starts with is what gets passed.
     */
    int stationId = -1;                         // Station used for the share text

    // Saved state information
    private int swatchColor;                    // Color from Swatch
    /**
     * Read from the default display in onCreate; stays -1 if the window manager has no default
     * display.
     */
    private int rotation = -1;                  // Display rotation

    /**
     * Last text put in the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string when playback stops.
     */
    private String statusText;                  // Status text
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;                  // True if retaining state
    /**
     * The activity's playlist. It is swapped for the service's own instance when both are the same
     * playlist, and for the manager's current playlist after a load or expansion broadcast.
     */
    private Playlist playlist;                  // Playlist
    /**
     * Refreshed from PodcastPreferences in onStart; the intents this class sends carry player type
     * 3 whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;  // Type of player

    // Track index to autoplay
    private int autoPlayTrack = -1;             // Track index to autostart

    // Widgets
    private TextView titleView;                 // Title view
    /**
     * The three control buttons are looked up lazily and get this activity as click listener;
     * updateControls swaps play and pause visibility.
     */
    private ImageButton playButton;             // Play button
    private ImageButton pauseButton;            // Pause button
    private ImageButton stopButton;             // Stop button
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop, so
     * progress code must handle it being null.
     */
    private SeekBar seekBar;                    // Progress bar
    private TextView currentTimeView;           // Current time view
    /**
     * Holds an AudioListAdapter once refreshList has run; several methods read the adapter back
     * from it and skip work while it is null.
     */
    protected RecyclerView recyclerView;        // Recycler view
    protected LinearLayoutManager layoutManager;    // Layout manager for recycler view
    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;                 // View of the track info dialog
    /**
     * Null unless the options menu kept the refresh item; while it is null, startRefreshAnimation
     * records refreshProgress instead of animating.
     */
    private MenuItem refreshItem;               // Refresh menu item

    // Permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the track position across the write-settings screen and the
     * permission prompt; -1 in either means nothing is pending.
     */
    private int pendingIndex = -1;

    // Services
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes; from here on audioService is
        // available to the rest of the activity.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; get() may yield null, which
            // is why every later step checks audioService first.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            playerBound = true;

            // Brings title, elapsed time and buttons up to date now that the service can be
            // queried.
            refreshPlayback();

            // A service that is already paused on this playlist when the bind completes should not
            // leave the time display blinking.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // Reconciles the two playlists: if the service already holds a non-empty playlist that
            // is the same as ours, the activity adopts the service's instance; otherwise the
            // service is handed ours.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means later selection changes made here and by
                    // the service act on one instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it receives the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If the autoplay track index has been set and the player is bound, start the
                // specified track playing, under the same condition as in refreshList
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Example: service stopped gives true; paused on another
                // playlist gives true; paused on this same playlist or playing gives false, so an
                // ongoing session is not restarted.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track index wins over autoPlayFirst; both flags are cleared here so
                // neither fires again.
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // Returning here skips the autoPlayFirst branch after an explicit track
                    // request was handled.
                    return;
                }

                // If there is a pending autoplay request, play the first track
                if (autoPlayFirst)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            playerBound = false;
        }
    };
    /**
     * Connection for the cache service; when connected, context menu cache actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same binder unwrapping as the player connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Selects the cache file first and then asks for this activity's own cache file to be
            // loaded; the two calls are made in this order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264542_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader depends on the cache service, so it is dropped with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Audio service and player type
    private AudioService audioService;
    /**
     * Null until cacheConnection reports in; context menu cases 11, 12 and 19 fall back to
     * starting AudioCacheService with intents, while case 13 needs it bound.
     */
    private AudioCacheService cacheService;

    // Binding
    private boolean playerBound = false;        // True if player bound
    /**
     * Stops onStart from issuing a second bindService while one is still pending; reset together
     * with playerBound after unbinding in onStop.
     */
    private boolean bindRequested = false;      // True if player bind requested
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;                 // True if cache bound

    // Permissions
    private boolean canSetRingtone = false;
    /**
     * These flags gate the context menu entries and onContextItemSelected; this class does not
     * reassign them, so with these values only share is offered.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareInOptions = true;

    // Other
    private Toast toast = null;
    /**
     * True when the resource arrays require the playlist manager to expand the playlist; saved and
     * restored with the instance state and checked in onRestart and onStop.
     */
    private boolean expandable;                 // True if playlist can be expanded
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;                // True if need refresh action item
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;        // Async task that syncs cache info with playlist
    /**
     * True only on a fresh launch not coming from the notification; cleared after one autoplay
     * attempt in refreshList or onServiceConnected.
     */
    private boolean autoPlayFirst;

    // Track information
    boolean showingTrackInfo;
    /**
     * The fetch currently running for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Vertical scroll of the info dialog's description, saved while the dialog shows and reapplied
     * in onPrepareDialog.
     */
    int scrollY;
    /**
     * The six track fields are filled by the listeners before dialog 2 is shown; onPrepareDialog
     * hides any row whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched. It is parcelled in onSaveInstanceState so a recreated
     * activity still has it when managed dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * URI of the last stream whose info request reported an error; isDifferentFromLastBad compares
     * against it to skip repeat requests.
     */
    volatile String lastBadHtml;

    // Blinking timer
    private boolean blinkOn = false;
    /**
     * Each tick flips the elapsed time view between visible and invisible; the audio receiver
     * starts it for Preparing, Playing and Stopped and stops it for Paused, and onDestroy stops
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Example: with blinkOn false the view turns invisible and blinkOn becomes true;
                // the next tick makes it visible again.
                currentTimeView.setVisibility(blinkOn ?
                    View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Colors
    private int tintColor = 0xDFFFFFFF;
    /**
     * Recomputed by applyColors from the tint and the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;

    // Progress runnable
    private boolean refreshProgress;                // True to start progress when action ready
    /**
     * Polls the service once a second; it reposts itself only while the service reports playing,
     * so pausing or stopping ends the chain on its own.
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
                    // -1 means the service has no position; setProgress clamps the -1 to the bar's
                    // minimum and the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Without a seek bar only the elapsed time label is kept current, and the
                    // repost goes through that view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Analytics title and type identify this screen in the events AndromoActivity reports.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264542_activity_title);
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

    /**
     * Returns array of parent class names
     **/
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns true if the Material parent is reachable
     *
     * @return true if parent is reachable
     **/
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //
    // List callbacks
    //

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // Plays the tapped row and logs the same "Play" event as the play button.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264542");
    }

    /**
     * Builds the per-row menu; the group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Out-of-range positions produce an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a phone radio, because a device without
            // telephony cannot ring.
            if (canSetRingtone && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Activity methods
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings passes when opening the system
        // write-settings screen. The permission is re-checked rather than trusting resultCode; if
        // granted, the pending sound request resumes, otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingIndex);
            }

            else
            {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the bottom bar buttons and indicators by view id; transport commands go to the
     * service as intents, not direct calls.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist and player type are handed over before the play intent so its
                    // track index refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's selected track, or index 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264542");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent to whatever the service is playing, without checking
                    // which playlist it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Playing - send intent to service
                if (isPlayingPlaylist())
                {
                    // While the service plays this playlist it owns navigation; otherwise only the
                    // local selection moves and the list redraws to show it.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Paused or stopped - directly change selection in playlist
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // No playlist
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Playing - send intent to service
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Paused or stopped - directly change selection in playlist
                else if (playlist != null)
                {
                    // MANUAL tells the playlist the advance came from the user rather than from a
                    // track ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // No playlist
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF; each press moves OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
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
            }
        }
    }

    /**
     * Routes context menu picks by group id; the item id is the row position set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items without a position (-1) belong to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int context = item.getGroupId();
        switch (context)
        {
            // Set ringtone, notification, or alarm
            case 1:
            case 2:
            case 3:
                // Each sound type needs its own enabled flag; groups whose flag is off fall
                // through to the final return true.
                if (context == 1 && canSetRingtone ||
                    context == 2 && canSetNotification ||
                    context == 3 && canSetAlarm)
                {
                    // Writing system settings must be allowed first; otherwise the user is sent to
                    // the settings screen and onActivityResult resumes with the stored group and
                    // position.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(context, position);
                    }

                    else
                    {
                        requestWriteSettings(context, position);
                    }
                    // The pick counts as handled even while the permission flow is still running.
                    return true;
                }
                break;

            // Share
            case 4:
                // Shares the picked row's text, falling back to the station name when that text is
                // empty.
                if (canShare)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null)
                        {
                            String text = getNowPlayingText(playItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }

                        else
                        {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Show track info
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
                // actual fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                // Handled even when the playlist or item is missing.
                return true;

            // Download track and play it when downloaded
            case 11:
                // Downloads a non-live, downloadable track and has the cache service fire a
                // prepared play intent when the download completes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent from being treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, player type, playlist id and the
                        // manager's action prefix, so it can be carried out after the download
                        // completes.
                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264542_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

                        // A PendingIntent to the playlist manager's load action rides along inside
                        // the play intent.
                        Intent loadIntent = Radio264542_PlaylistManager.createLoadIntent(this, "Radio264542_playlist.json");
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent with the autoplay intent as an extra.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pi);
                            }

                            else
                            {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                        }

                        else
                        {
                            // Without a PendingIntent nothing is downloaded, and the failure is
                            // reported.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264542");
                    }
                }
                return true;

            // Queue track for caching
            case 12:
                // Queues a download without autoplay; live streams and items that are not
                // downloadable are skipped.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }

                        else
                        {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel cache track
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play track
            case 14:
            // Groups 14 and 15 both start the track at the position and log a play event.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264542");
                return true;

            // Pause or stop playing track
            case 16:
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // position is its current track.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Mark track as not played
            case 18:
                // Resets the saved playback progress to 0; if the track is the one playing,
                // playback is stopped first.
                if (audioService != null && playlist != null)
                {
                    boolean refreshScreen = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        refreshScreen = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        refreshScreen = true;
                    }

                    // The list redraws only when a progress reset actually happened.
                    if (refreshScreen)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Delete item
            case 19:
                // Deletes the cached copy of the item, through the bound service or a DELETE
                // intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }

                        else
                        {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that broke out of the switch are still reported as handled.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides on autoplay and gets a playlist
     * built or requested before the service is bound in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar
        setToolbarTitle(R.string.Radio264542_activity_title);

        // Inflate just the player controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Swaps the stub for the radio control bar; NO_ID keeps the id that the inflated layout
        // declares.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Initialize pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Initialize stop button
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes will not resize the RecyclerView itself, so it skips a relayout on each
        // update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore information from prior instance
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored; the keys must match the ones used there.
        if (savedInstanceState != null)
        {
            // Restore information from prior activity
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog, or a fetch still in progress, counts as restoring track info
            // and affects the playlist age requested below.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track information
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            // Progress and refresh state
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores the refresh-item flags so the menu built next matches the previous
            // instance.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if autostart is requested
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start autoplay if nothing is playing and the app is not restarting as the result of
        // the user tapping on the notification
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // Initialize the list if the playlist is not loading or expanding in which case we will get notified
        if (!Radio264542_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Retrieve saved information
            expandable = Playlist.isExpandable(this,
                R.array.Radio264542_track_types,
                R.array.Radio264542_track_files);

            // If the playlist is not expandable, just build an in-memory playlist from the resources
            if (!expandable)
            {
                // Non-expandable playlists are built synchronously from the resource arrays, so
                // the list can be filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264542/radio_playlist_1041433_437239_264542";
                expander = expander.fromResources(this,
                    R.array.Radio264542_track_files,
                    R.array.Radio264542_track_titles,
                    R.array.Radio264542_track_descriptions,
                    R.array.Radio264542_track_types);
                // Shuffle comes from the stored preference; repeat starts OFF, and the id is this
                // class's name, which is how other code recognises this activity's playlist.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // Fills the list now; autoplay waits for the service if it is not yet bound.
                refreshList();
            }

            // Otherwise, initiate playlist loading
            else
            {
                // Expandable playlists arrive later through PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, so the refresh item is kept.
                needRefresh = true;

                // A saved playlist up to one day old is used, unless track info is being restored
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo) ? 0 :
                    86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }

        // If it is loading or expanding, get its last information (we will get updates)
        else
        {
            // While the manager is busy the playlist will arrive by broadcast once onStart
            // registers the receiver. A fresh instance recomputes expandable; a recreated one
            // keeps its restored flags.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Radio264542_track_types, R.array.Radio264542_track_files);
                needRefresh = expandable;
            }

            // If it is expanding now, start the refresh animation
            if (Radio264542_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Initialize volume control stream used to adjust volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Refresh ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get initial rotation
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time is kept in the field.
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // Apply default colors
        applyColors(-1);
    }

    /**
     * Cancels the pending fetch so no result arrives for this instance, and stops the blink timer.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Drops the service reference; the unbind itself happens in onStop.
        audioService = null;

        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Managed dialogs: the framework calls this once per id until removeDialog, and
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Select dialog to create
        switch (id)
        {
            // Track info
            case 2:
            {
                // Create a view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build alert dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Clearing the flag keeps a later save from restoring the dialog as
                            // open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                // Create
                dialog = builder.create();
                break;
            }

            // Getting track info
            case 3:
                // Indeterminate spinner shown while the track info fetch runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one and starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        // Return the new dialog
        return dialog;
    }

    /**
     * Inflates the options menu, then adjusts the share and refresh items to this screen's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Move share to action bar if preference is set
        if (shareInOptions)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Set the share icon
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Or, remove if it should not be there at all
        else
        {
            // With shareInOptions false the share item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        // Remove if not needed
        if (!needRefresh)
        {
            // Without needRefresh the item is removed and refreshItem cleared, so refresh
            // animation requests are only recorded.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Refresh is enabled
        else
        {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now that the item can be
            // found.
            if (refreshProgress)
                startRefreshAnimation();
        }

        // Return in-activity results
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load also reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu; items left with handled false are offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Construct a string that tells the user what player is playing
                // so they can post to a social network and share the news
                String sharedText = "";

                // Get sharing text from current item
                if (audioService != null && audioService.hasTrack())
                {
                    // A track in the service takes priority; the no_track placeholder is not
                    // shared as a title.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    // Remote items append their URI. Example: no usable title gives just the URI,
                    // a title gives the formatted title, a space, then the URI.
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += playingItem.uri;
                    }
                }

                // Get sharing text from selected playlist item
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With nothing in the service, the playlist's selected item supplies the text.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    sharedText = getNowPlayingText(playlistItem);
                }

                // If there is no shared text, show only station name
                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                // Send
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                int resId = R.string.no_current_track;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // If the playlist can be expanded, do so
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264542");
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Shuffle choices are applied without a toast and left unhandled so the base class
            // also sees the item.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices require a playlist; without one they are passed to the base
                // class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        // Return our result or the result of the parent class
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Persists the list position and selection each time the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save position
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills dialog 2 from the track fields, or starts the fetch that dialog 3 waits on.
        super.onPrepareDialog(id, dialog);

        // Select and configure dialog to create
        switch (id)
        {
            // Track info
            case 2:
            {
                // Return if no view yet
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // Update title view
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (titleView != null)
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                // Update artist information
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, shoutcast and description rows is shown only
                // when its value is non-empty; heading, line and text are hidden together
                // otherwise.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Update album information
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Update year information
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Update shoutcast information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Update description information
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description is laid out;
                        // scrolling before layout would be clamped to the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            // Getting track info
            case 3:
            {
                // Picks the fetch by item type: live streams get stream info, assets are read from
                // the APK, anything else is fetched remotely.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live stream: request stream info unless the stream failed before
                    if (item.type.isLiveStream())
                    {
                        // A stream that failed last time is not asked again; the item's own title
                        // and description are shown instead. A null URI also takes this path.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            // StreamInfoListener receives the result and posts the dialog change
                            // through showTrackInfo.
                            streamInfoTask.execute(new String[] {item.uri});
                        }

                        // Don't get stream information
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        return;
                    }

                    // Asset or remote file
                    pendingItem = item;
                    AssetInfoListener listener = new AssetInfoListener(this, item);
                    // Assets are opened as file descriptors, prefixed by the playlist folder when
                    // it has one. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The failure clears the fetch state and posts AssetErrorHandler, so
                            // dialog 3 is removed after this preparation has finished.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new AssetErrorHandler(this, item));
                        }
                        return;
                    }

                    // Remote items share AssetInfoListener, which treats a null result as an
                    // error.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }

                else
                {
                    // Without an item the progress dialog is simply dismissed, again through a
                    // post.
                    if (handler != null)
                        handler.post(new NoItemHandler(this));
                }
                break;
            }
        }
    }

    /**
     * Defers entirely to the base class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Continue preparation
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the context menu groups (1 to 3) that setRingtoneWithPermission passes
     * to requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted, which is handled like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * When returning to an expandable playlist, picks up work the manager finished while the
     * activity was stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If we have a playlist, check loading and expansion statuses
        if (expandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264542_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers another expansion; a SAVED status reloads the saved file
            // with the one-day age limit used in onCreate.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is retaining this instance's data; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, refresh flags and status text under the keys onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        AudioItem item = pendingItem;
        // Only a pending fetch is stored; onCreate treats its presence as restoring track info.
        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);
        // Stored under the same key onCreate reads it back from.
        outState.putString("LastBad7Html", lastBadHtml);

        // Store the fact that if track information is being shown
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store the scrolled state of the display with details
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view only while dialog 2 shows;
                // otherwise no value is stored and onCreate restores 0.
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        // Store last track information if shown or about to be shown
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Store refresh state
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        // Restores the refresh item and expandable flag consistently after recreation.
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);

        // Store status information
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, registers the three local receivers and refreshes the display; onStop
     * undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to player if needed
        if (!playerBound && !bindRequested)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // finishes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and register receivers for notifications from audioService
        if (audioReceiver == null)
        {
            // Playback events from the service: state, now-playing text, position, track and
            // error.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Start and register receivers for notifications from ringtone service
        if (ringtoneReceiver == null)
        {
            // Completion and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Start and register receivers for notifications from playlist manager
        if (playlistReceiver == null)
        {
            // Load, save, expand and error broadcasts from this station's playlist manager.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refresh
        refreshPlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds
     * and unregisters everything onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist
        if (expandable && !Radio264542_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancelled so its result does not land after the activity stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audioService
        if (playerBound)
        {
            // Unbinding happens only once the connection has reported in; both binding flags are
            // then reset so onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable can be posted on either view, so both queues are cleared.
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);

        // Clear view references
        titleView = null;
        // Nulling titleView makes the next refreshPlayback set the title from the service again.
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
    }

    /**
     * Invoked when the swatch state for the toolbar changes
     *
     * @param lightMutedColor light mute swatch or -1 if none
     * @param primaryColor swatch or primary color
     */
    @Override
    protected void onToolbarSwatchReady(int lightMutedColor, int primaryColor)
    {
        // -1 means no light muted swatch, which leaves the bar background unchanged.
        if (lightMutedColor != -1)
        {
            swatchColor = lightMutedColor;
            LinearLayout bottomBarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomBarLayout != null)
                bottomBarLayout.setBackgroundColor(swatchColor);
        }
        // The primary color becomes the tint for the control glyphs and text.
        applyColors(primaryColor);
    }

    /**
     * Intentionally does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies this screen's layout to the base class.
        setContentView(R.layout.audio_main);
    }

    //
    // Other methods
    //

    /**
     * Applies the tint color to the player controls; -1 takes it from the toolbar theme
     */
    private void applyColors(int accentColor)
    {
        // Get tint color
        if (accentColor == -1)
        {
            // With -1 the tint comes from the toolbar theme's primary color; a missing theme (0)
            // keeps the current tint.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                tintColor = primaryColor;
            }
        }
        else
        {
            tintColor = accentColor;
        }

        // Get accent color for non-glyph items
        this.accentColor = tintColor;
        // The parameter shadows the field, hence this.accentColor. The accent is derived from the
        // themed context with the tint as fallback.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }

        // Color glyphs
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces each glyph's color with the tint while keeping its shape.
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(tintColor);
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Stores the first fully visible row, defaulting to 0 when none is fully visible, plus the
     * player state and selected track, in this activity's private preferences.
     */
    private void savePosition()
    {
        // Save state information
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Written only when a playlist exists; the list index is stored
                        // regardless.
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to this station's JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.SAVE", null, this, Radio264542_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264542_playlist.json");
        // The playlist is passed through the manager's static setter rather than as an intent
        // extra.
        Radio264542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file if it is not older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load playlist
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.LOAD", null, this, Radio264542_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264542_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Hand a fresh playlist to the manager and ask it to expand it
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264542_PlaylistManager.class);
        // Builds a bare playlist with the same path, modes and id as onCreate, without reading the
        // arrays; the manager receives the array resource ids instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264542/radio_playlist_1041433_437239_264542";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264542_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264542_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264542_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264542_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264542_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264542_playlist.json");
        // Expansion ends with a save, so PLAYLIST_EXPANDED handling does not save again.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start refresh progress
        startRefreshAnimation();
    }

    /**
     * Resolves the shuffle mode from the stored preference first, then the playlist, then the
     * service, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that matches no constant makes valueOf throw.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to both playlists, since the activity's and the service's can be different
     * objects, and persists it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist and stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save to preferences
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

        // Show toast
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * A shared preference file, separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates or updates the list adapter, scrolls to the saved row and, when both playlist and
     * service exist, runs the pending autoplay.
     */
    private void refreshList()
    {
        // Return if no recycler view
        if (recyclerView == null)
            return;

        // If the list is not set up, create it
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // This activity is passed as context and as both the click and context menu listener.
        if (adapter == null)
        {
            AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264542);
            recyclerView.setAdapter(listAdapter);
        }

        // Or, update the adapter
        else
        {
            AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Row index written by savePosition; 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start track index is requested
        if (playlist != null && audioService != null)
        {
            // If the autoplay index has been set, start playing it
            if (autoPlayTrack >= 0)
            {
                // Same rule as onServiceConnected: play only when the service is stopped or paused
                // on another playlist; the index is consumed either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }

            // Start playing track zero if in autoplay mode
            else
            {
                // Without a pending autoplay there is nothing to clear.
                if (!autoPlayFirst)
                    return;

                // Start playing if there is a pending autoplay
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            // Clear autoplay
            autoPlayFirst = false;
        }
    }

    /**
     * Selects the track, hands this playlist to the service and sends a play intent; requires the
     * adapter because the item is read from it.
     */
    private void playTrack(int index)
    {
        // Set play index and ask service to play
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // With no adapter yet, or an index the adapter cannot resolve, nothing is played although
        // the selection already moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // The service gets the playlist and type before the intent so the index applies to
            // this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            // Starting, not just binding, keeps the service running after the activity unbinds in
            // onStop.
            startService(playIntent);
            // Clearing titleView makes refreshPlayback take the new title from the service.
            titleView = null;

            // Bind
            if (!playerBound)
            {
                // If the player is not yet bound, the play intent itself is used to bind;
                // onServiceConnected then refreshes the display.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            // Refresh playback
            else
            {
                refreshPlayback();
            }
        }
    }

    /**
     * Updates title, elapsed time, progress polling and buttons, but only while the service plays
     * this activity's playlist.
     */
    private void refreshPlayback()
    {
        // Return if no audioService
        if (audioService == null || !isPlayingPlaylist())
            return;

        // Get status and display current position if playing
        if (audioService.hasTrack())
        {
            // The title is written only when the view reference was cleared, by onStop or
            // playTrack; otherwise broadcasts keep it current.
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            // -1 means no position and shows "0:00".
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing first guarantees a single polling chain even when refreshPlayback runs
                // repeatedly.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }

        // Or, display default text
        else
        {
            setCurrentTime("0:00");
        }

        // Update playback buttons
        updateControls(audioService.isPlaying());
    }

    /**
     * True when both exist and isSamePlaylist matches; audio broadcasts and refreshPlayback act
     * only in this case.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the service to the given playlist, keeping the track that is playing selected
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the playing track selected in it. Callers
        // assign playlist before calling, so the field and the argument are the same object here.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // A service playlist that is a different playlist entirely makes the method return
                // without handing anything over.
                if (!audioPlaylist.matches((Object)playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is looked up in newPlaylist, first by identity,
                    // then by URI.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: service index 4 no longer holds the playing item, which is
                            // found at 2 by URI, so newPlaylist selects 2. Not found gives -1 and
                            // the selection is left unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks the view up lazily because onStop may have cleared the reference.
     */
    private void setCurrentTime(String text)
    {
        // Get current time view if needed
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        // Set the time
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is kept even when no view exists, so it can be saved and shown later.
     */
    private void setTrackTitle(String text)
    {
        // Save status text
        statusText = text;

        // Get title view if needed
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        // Set the title
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Updates audioService controls. This is done whenever the service state changes so that
     * screen state is properly synced with actual state.
     *
     * @param playing true if playing audioService
     */
    private void updateControls(boolean playing)
    {
        // Get real playing state in the light of playlist
        playing = playing && isPlayingPlaylist();

        // Get play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause swap visibility: playing this playlist shows pause, anything else shows
        // play; stop is not touched.
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Get pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid toggles update a single message.
     */
    private void showToast(String displayText)
    {
        if (displayText != null && displayText.length() > 0)
        {
            // Create toast if needed
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * Example: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: a null URI gives false, and so does the URI stored in lastBadHtml; any other URI
     * gives true.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows the track info dialog for a stream item
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Fetch state is cleared at once; the dialog work is posted so it runs on the handler's
        // thread after the listener callback returns.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Order matters: the progress dialog is removed, the fields are filled, the scroll is
            // reset, then info dialog 2 is shown.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        // Real stream info adds the song title and a status block; otherwise only the item's own
        // title is used.
        if (info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item "Station" with song "Song" gives "Station", two line separators, then
            // "Song"; an empty song title leaves just "Station".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline status (status 0 is offline), current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so those rows are hidden in the dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Sets a ringtone, asking for the storage permission if needed
     *
     * @param requestCode context menu group of the sound type
     * @param index index of the track in the playlist
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        // Stored first so the rationale dialog, the permission callback and both cancel paths can
        // reach them.
        pendingRequestCode = requestCode;
        pendingIndex = index;
        // Saving the extracted sound needs external storage write permission.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the platform asks for an explanation, the request is made only after the
                // user confirms.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored group is reused as request code, so
                                    // onRequestPermissionsResult can map it back to a sound type.
                                    ActivityCompat.requestPermissions(Radio264542.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Negative or any other button drops the pending request.
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }

                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    });
            }

            // No explanation needed, we can request the permission.
            else
            {
                // With no rationale needed the request goes straight to the system.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }

        else
        {
            // Permission already held: groups 1, 2 and 3 map to ringtone, notification and alarm
            // types, and the pending request is cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and, for
     * ringtones, a phone radio, each failure showing a message; then SetRingtoneService does the
     * work.
     */
    private void setRingtone(int pending, int ringtoneType)
    {
        // See if we can write to external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // getTypeLabel names the sound type inside the message.
            String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Get item and set it as the ringtone if we have a playlist
        if (playlist == null)
        {
            int messageId = R.string.error_no_playlist;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }

        // Get item and set it as the ringtone if we have an item
        AudioItem audioItem = playlist.isValidIndex(pending) ? playlist.getItem(pending) : null;
        // An out-of-range index is reported the same way as a missing item.
        if (audioItem == null)
        {
            int messageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }

        // Show message if the stream is live, because we can't set these
        if (audioItem.type.isLiveStream())
        {
            // Live streams cannot be saved as a sound file.
            String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Show message if we can't set because we don't have a phone
        else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without it.
            String text = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to extract ringtone and set it
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist's asset folder and the sound type; its
        // result comes back through SetRingtoneReceiver.
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Runtime write-settings permission applies from API 23 (M); earlier versions grant it at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, as on many
        // tablets, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getTypeLabel(int ringtoneType)
    {
        int labelId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    private void requestWriteSettings(int requestCode, int index)
    {
        // Stored so onActivityResult can resume the request after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own page in the write-settings screen;
                        // 50 matches the check in onActivityResult.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button constant; cancelling
        // runs the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void startRefreshAnimation()
    {
        // Start the animation from menu item
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view is what shows the progress animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // refreshProgress records a deferred start for onCreateOptionsMenu and is saved with
            // the instance state.
            refreshProgress = false;
        }

        // Signal to start it later
        else
            refreshProgress = true;
    }

    private void stopRefreshAnimation()
    {
        // Get the refresh menu item and refresh it
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Cleared even without a menu item, so no deferred start survives.
        refreshProgress = false;
    }

    /**
     * Builds share text from the item's title with album, year and genre in parentheses and the
     * URI for remote items, then wraps it in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // If we have track info, show it. For this app, even local tracks can have
        // sharable information
        String nowPlayingText = "";
        if (item != null)
        {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                boolean hasShoutcast = item.genre != null && item.genre.length() > 0;
                // Example: title "Song", album "A", year "1999", no genre gives "Song (A, 1999)";
                // with only a genre it gives "Song (Rock)".
                if (hasAlbum || hasYear || hasShoutcast)
                {
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += item.album;
                        if (hasYear)
                            nowPlayingText += ", " + item.year;
                        if (hasShoutcast)
                            nowPlayingText += ", " + item.genre;
                    }

                    else if (hasYear)
                    {
                        nowPlayingText += item.year;
                        if (hasShoutcast)
                            nowPlayingText += ", " + item.genre;
                    }

                    else if (hasShoutcast)
                    {
                        nowPlayingText += item.genre;
                    }

                    nowPlayingText += ")";
                }

                // The URI is appended only when there was a title; an untitled item falls back to
                // its URI alone below.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }

            else
            {
                nowPlayingText = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        // Generate using current format
        return getString(R.string.listening_to, nowPlayingText);
    }
    //
    // Private classes
    //

    /**
     * Receives playback notifications from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get playback state
            String action = intent.getAction();

            // Ignore notifications if we are not playing a playlist
            if (!isPlayingPlaylist())
                return;

            // Playback state has changed
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                // Get new state and update display
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, restarts blinking and zeros the progress
                    // while the stream opens.
                    case Preparing:
                    {
                        // Set title to latest
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Update player controls
                        updateControls(true);

                        // Start blinking time display
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Start left part of seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayback restarts the once-per-second progress polling now that
                        // the service reports playing.
                        refreshPlayback();
                        updateControls(true);

                        // Start blinking time display
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused: blinking stops, and progress polling ends by itself because the
                    // service no longer reports playing.
                    case Paused:
                    {
                        // Update player controls
                        updateControls(false);

                        // Stop blinking time display
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;
                    }

                    // Stopped: the seek bar is looked up here if needed, progress resets, blinking
                    // resumes and a real title is cleared.
                    case Stopped:
                    {
                        // Restart left part of seek bar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Elapsed time returns to "0:00".
                        setCurrentTime("0:00");

                        // Update player controls
                        updateControls(false);

                        // Start blinking time display
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear title if we have a session
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Redisplay list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so their playback indicators follow the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Position changed
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // Show left part of seek bar and elapsed time
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Now playing text has changed
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Show text
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, new text replaces a
                // real title with an empty one instead, so stopped playback shows no stale title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }

            // Track changed
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Error occurred
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Show text and return
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Errors replace the title; a missing message leaves it unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Shows the track info dialog with the item's own details when its asset cannot be read
     */
    class AssetErrorHandler implements Runnable
    {
        /**
         * Holds the activity weakly, so a posted handler does not keep a destroyed activity alive;
         * run does nothing if it is gone.
         */
        private WeakReference<Radio264542> activityWeakReference;
        private AudioItem requestItem;

        AssetErrorHandler(Radio264542 activity, AudioItem item)
        {
            activityWeakReference = new WeakReference<Radio264542>(activity);
            requestItem = item;
        }

        /**
         * Removes the progress dialog and shows the item's own title and description in dialog 2.
         */
        @Override
        public void run()
        {
            // Return if gone already
            Radio264542 activity = activityWeakReference.get();
            if (activity == null)
                return;

            // Remove progress dialog and show the item information
            activity.removeDialog(3);
            // Same field setup as a successful fetch, but with the item's own data and empty tag
            // rows.
            activity.trackTitle = requestItem.title;
            activity.trackShoutcast = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackDescription = requestItem.description;
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.scrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog when there is no item to get information for
     */
    class NoItemHandler implements Runnable
    {
        /**
         * Also holds the activity weakly; it only removes progress dialog 3.
         */
        private WeakReference<Radio264542> activityWeakReference;

        NoItemHandler(Radio264542 activity)
        {
            activityWeakReference = new WeakReference<Radio264542>(activity);
        }

        @Override
        public void run()
        {
            Radio264542 activity = activityWeakReference.get();
            if (activity == null)
                return;

            activity.removeDialog(3);
        }
    }

    /**
     * Receives track information for asset and remote files
     */
    class AssetInfoListener implements TrackInfoListener
    {
        /**
         * A strong reference, unlike the handlers above; it is used while the fetch for this item
         * runs.
         */
        private final Radio264542 activity;
        private final AudioItem requestItem;

        AssetInfoListener(Radio264542 activity, AudioItem item)
        {
            this.activity = activity;
            requestItem = item;
        }

        /**
         * Shared by the asset and remote tasks; copies the read tags into the activity's fields
         * and shows dialog 2.
         */
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // A file whose tags can't be read is handled as an error
            if (info == null)
            {
                // A null result goes through the same posted path as an asset that could not be
                // opened.
                gotTrackInfoError();
                return;
            }
            String title = info.title;
            // A file's tags hold no description, so the item's own is shown
            String description = requestItem.description;
            // A missing or empty tag title falls back to the playlist item's title.
            if (title == null || title.length() == 0)
                title = requestItem.title;

            // Show the track information
            activity.removeDialog(3);
            // Fetch state is cleared alongside so a later save does not record a pending item.
            activity.trackTitle = title;
            activity.trackShoutcast = "";
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
            activity.trackDescription = description;
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.scrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        /**
         * Posts an AssetErrorHandler for the item so the dialogs change outside this callback.
         */
        private void gotTrackInfoError()
        {
            AssetErrorHandler errorHandler = new AssetErrorHandler(activity, requestItem);
            // Posting goes through the activity's own handler.
            if (activity.handler != null)
                activity.handler.post(errorHandler);
        }
    }

    /**
     * Receives track information for live streams
     */
    class StreamInfoListener implements StreamInfoTask.TrackListener
    {
        /**
         * The activity argument is not stored; as an inner class it reaches the enclosing activity
         * directly.
         */
        private final AudioItem requestItem;

        StreamInfoListener(Radio264542 activity, AudioItem item)
        {
            requestItem = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            // Both success and empty info go through showTrackInfo, which posts the dialog change.
            showTrackInfo(requestItem, info);
        }

        /**
         * Records the failing URI so isDifferentFromLastBad skips it on the next info request.
         */
        @Override
        public void onError(String url, int code)
        {
            // Remember the failing stream; onStreamInfo follows with the empty info, which shows
            // what is known about it
            lastBadHtml = requestItem.uri;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache notifications need no handling here
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action and the playlist from the manager. Make sure that the receiver knows
            // about the now current playlist.
            String action = intent.getAction();
            // playlistMatched is computed before playlist is replaced, so it compares the
            // service's playlist with the one the activity had before loading.
            if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the service was playing the initial playlist or has no playlist, hand it the
                // new one.
                boolean playlistMatched = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode carries over from the old playlist; shuffle is taken from
                // getShuffleMode, which prefers the stored preference.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes the loaded playlist through its static getter; a null
                // result leaves everything unchanged.
                Playlist tmp = Radio264542_PlaylistManager.getCurrentPlaylist();
                if (tmp != null)
                {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service to the loaded playlist while keeping its playing track
                    // selected, before the list and the playback display refresh.
                    syncServicePlaylist(playlist);

                    // Update view
                    refreshList();

                    // Save playlist
                    savePlaylist();

                    // Hand the playlist to the service
                    if (playlistMatched)
                    {
                        // A service that had no playlist or was playing the previous one receives
                        // the loaded playlist too.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh
                    refreshPlayback();

                    // Stop blinking
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }

            // If the playlist loader didn't find a playlist, expand it from the resources
            else if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so one is built by expansion from the resource
                // arrays.
                expandPlaylist();
            }

            // Playlist has been expanded
            else if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the service was playing the initial playlist or has no playlist, hand it the
                // new one.
                boolean playListMatched = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handover as for a loaded playlist, but without saving, because the
                // expansion request already asked for a save. The refresh animation stops even
                // when no playlist came back.
                Playlist tmp = Radio264542_PlaylistManager.getCurrentPlaylist();
                if (tmp != null)
                {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update track information
                    refreshList();

                    // Hand the playlist to the service
                    if (playListMatched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Disable progress in refresh menu item
                stopRefreshAnimation();
            }

            // Playlist has been saved
            else if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // An error occurred saving, loading or expanding a playlist
            else if ("com.dalroren.radio.al.alam.Radio264542.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus; a name matching no constant makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only expansion starts the refresh animation, so only its error needs
                            // to stop it.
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
     * Receives notification from the SetRingtoneService after a ringtone has been set
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // Syncs the cache state of the playlist items with the cache service
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reads the playlist and both services through radio, which has to be assigned before
         * execute.
         */
        Radio264542 radio;

        /**
         * Runs on a background thread and compares each playlist item's cache record with the
         * files and the player, reporting whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] objArr)
        {
            // Return if there is no playlist or cache service
            Playlist playlist = radio.playlist;
            // Stays false, and no redraw follows, when there is no playlist or cache service.
            boolean changed = false;
            if (playlist == null || radio.cacheService == null)
            {
                if (radio.playlist != null)
                {
                    AudioCacheService audioCacheService = radio.cacheService;
                }
            }

            else
            {
                // Get current network states
                boolean cacheNetworkState = NetworkState.isWifi();
                // File existence is checked only when cacheNetworkState is true; otherwise every
                // cached item is unmarked and every downloaded one reset to NONE.
                boolean downloadNetworkState = NetworkState.isDownloadAllowed();

                // If the audioService is playing a playlist, let's check to see if it is the one we have
                if (radio.audioService != null)
                {
                    // When the service plays another playlist, a placeholder item is used, so no
                    // row counts as the current track.
                    boolean playingThis = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Look for items in the playlist that are cached, downloaded, or in the
                    // process of playing and make sure they are still available. Transition them
                    // to not available as necessary
                    int count = radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        // If the item is available
                        if (radio.cacheService.isAvailable(uri))
                        {
                            // Cache records exist only for URIs the service reports as available.
                            CacheItem cacheItem = radio.cacheService.getItem(uri);

                            // If the file is cached, check to see if we can find it
                            if (cacheItem.cached)
                            {
                                // A cached item whose file cannot be confirmed is unmarked as
                                // cached.
                                boolean fileExists = false;
                                if (cacheNetworkState)
                                {
                                    String filePath = cacheItem.fileName;
                                    if (radio.cacheService != null
                                        && filePath != null && filePath.length() > 0)
                                    {
                                        // Look under absolute path
                                        File file = new File(radio.cacheService.getFilePath(filePath));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    radio.cacheService.markCached(uri, false);
                                    changed = true;
                                }
                            }

                            // Check if a downloaded file is still there
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded file that is found is promoted to cached; a missing
                                // one falls back to NONE. Either way the record changed.
                                boolean fileExists = false;
                                if (cacheNetworkState)
                                {
                                    String filePath = cacheItem.fileName;
                                    if (radio.cacheService != null
                                        && filePath != null && filePath.length() > 0)
                                    {
                                        File file = new File(radio.cacheService.getFilePath(filePath));
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists)
                                {
                                    radio.cacheService.markCached(uri, true);
                                }
                                else
                                {
                                    radio.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queue queued items again if downloading is allowed
                            CacheItem.CacheState state = cacheItem.state;
                            // Items still queued are queued again when downloads are allowed,
                            // except live streams and items that are not downloadable.
                            if (downloadNetworkState && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.cacheService.queueDownload(item.uri);
                            }

                            // If the item is playing and the audioService is not playing the track,
                            // reset to stopped
                            else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                            {
                                // A record left as playing or streaming is reset to STOPPED unless
                                // the service is on this very track of this playlist.
                                if (!playingThis || !currentTrack)
                                {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark track as playing in cache service
                        if (playingThis && currentTrack)
                        {
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }

                            // Sync up paused state
                            else if (radio.audioService.isPaused())
                            {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

                // There is no audioService
                else
                {
                    // Look for items in the playlist and make sure they are
                    // still available. Transition them to not available as
                    // necessary
                    int size = radio.playlist.size();
                    // Without a service only file presence is reconciled; play states are left as
                    // recorded.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;

                        // If the item is available
                        if (radio.cacheService.isAvailable(uri))
                        {
                            CacheItem cacheItem = radio.cacheService.getItem(uri);

                            // If the file is cached, check to see if we can find it
                            if (cacheItem.cached)
                            {
                                boolean fileExists = false;
                                if (cacheNetworkState)
                                {
                                    String filePath = cacheItem.fileName;
                                    if (radio.cacheService != null
                                        && filePath != null && filePath.length() > 0)
                                    {
                                        // Look under absolute path
                                        File file = new File(radio.cacheService.getFilePath(filePath));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    radio.cacheService.markCached(uri, false);
                                    changed = true;
                                }
                            }

                            // Check if a downloaded file is still there
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if (cacheNetworkState)
                                {
                                    String filePath = cacheItem.fileName;
                                    if (radio.cacheService != null
                                        && filePath != null && filePath.length() > 0)
                                    {
                                        File file = new File(radio.cacheService.getFilePath(filePath));
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists)
                                {
                                    radio.cacheService.markCached(uri, true);
                                }
                                else
                                {
                                    radio.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Return status
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; the list redraws only when something changed and the task was
            // not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (!changed || radio.recyclerView == null)
                    return;

                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
