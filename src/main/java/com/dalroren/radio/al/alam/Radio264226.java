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

public class Radio264226 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Station id passed to StationNames.getName when share text falls back to the station name.
     * Nothing in this class assigns it, so within this class it keeps its initial -1.
     */
    int sourceId = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it only
     * when this is null, and onStop unregisters it and sets it back to null, so it is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, so every use in this class tests it first.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects. Context-menu download and delete actions use it
     * directly when it is present and fall back to sending intents to AudioCacheService when it is
     * null.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart and released in onStop, following the same null-means-unregistered
     * rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts. Like the other
     * receivers, it is non-null only while registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids and the permission request codes; -1 means nothing is pending. It
     * survives the trip to the write settings screen so onActivityResult can continue the request.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist position whose sound is waiting for permission, paired with pendingRingtoneType.
     * The two are always set together and reset to -1 together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    /**
     * Created in onCreate; savePreferences reads its first fully visible row and refreshList
     * scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the previous
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Background color taken from the toolbar swatch and also applied to the music control bar.
     */
    private int toolbarColor;

    /**
     * Default text and icon tint for the control bar until applyToolbarColors replaces it with a
     * theme or swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Recomputed in applyToolbarColors from the toolbar theme, falling back to the text color.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" so a recreated screen can show
     * the title before the service reconnects.
     */
    private String currentTitle;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. onStop only
     * unbinds when this is set.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * The ringtone, notification and alarm flags gate both which context-menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them. Nothing in this
     * class changes them.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Enables the share entry in the item context menu; shareMenuEnabled separately controls the
     * toolbar share action.
     */
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly. It decides whether onStop saves and onRestart reloads
     * the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh start that did not come from a notification. The first place that can
     * start playback clears it, so the first track starts at most once per launch.
     */
    private boolean startPending;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over startPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The list shown on screen. It may be replaced by the service's copy on connection or by the
     * playlist manager's copy on a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * The trackInfo fields hold the text of the track-info dialog. They are filled by the
     * track-info callbacks, read in onPrepareDialog and saved across configuration changes so the
     * dialog can be rebuilt.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's description, read from the scroll view in
     * onSaveInstanceState and restored in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is meant to be on screen. Both dialog buttons clear it, and
     * onCreate uses it to avoid starting a playlist load with the usual maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // The track whose info is being loaded.
    AudioItem gettingTrackInfo;
    /**
     * Running track-info task, or null when none is running or it was cancelled. The file-info
     * listener returns early when this is null, so a result that arrives after a cancel is
     * dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info request failed; isNewHtml skips a new request for the same
     * URL. It is volatile so a write from any thread is visible where it is read.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader cacheRequest;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog. It stays null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Refresh action item, set only when the menu keeps the refresh action. startRefreshAnimation
     * and stopRefreshAnimation do nothing to the menu while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps the refresh action; it is true for expandable playlists and
     * saved across configuration changes.
     */
    private boolean needRefreshAction;

    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * The play, pause and stop buttons are looked up lazily and may stay null if the layout lacks
     * them, so every use tests them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private TextView timeCurrentView;

    /**
     * Visibility that the next blink tick applies to the time text. Each tick flips it, so the
     * text alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Makes the elapsed time blink while playback is paused. It is started on a Paused state, on
     * reconnection to a paused service or after a reload, and stopped by blinkReset.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper; the track-info code uses it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService when binding completes, adopts or supplies the playlist, and may
     * start pending playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get the AudioService instance from the binder.
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder only holds a reference to the service, and get() can yield null, which is
            // why the code below tests audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist check, so the title, time and buttons reflect the service
            // immediately when it is already playing this playlist.
            refreshPlaybackUi();

            // Blinking stops in onStop, so it is restarted here when the screen reconnects to a
            // service that is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Detect if the service has a different playlist and overwrite ours with it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is left in place; an empty or missing one is
                // replaced by ours in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's object keeps the current track and player state the
                        // service already has, and the adapter is pointed at it so the rows show
                        // that state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist and we do, so copy ours to the service.
                    audioService.setPlaylist(playlist);
                    // Since we're queueing the playlist, set the player type explicitly.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track takes priority over starting the first one. Both requests are
                // cleared so each runs only once. A playing service is never interrupted: it starts
                // only when the service is stopped, or paused on a different playlist.
                boolean playlistChanged = ! playlist.isSamePlaylist(audioService.getPlaylist());
                // Examples: stopped gives true; paused on this same playlist gives false, so a
                // paused track is not restarted; paused on a different playlist gives true;
                // playing gives false.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                // autoPlayTrack is checked before startPending, and both are cleared even when
                // mayStart is false, so a refused start is not retried later.
                if (autoPlayTrack >= 0) {
                    // Start the selected track.
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    // Start the first track in the playlist.
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service so its state can be used directly; onServiceDisconnected clears
     * cacheBound and cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get the AudioCacheService instance from the binder.
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its shared data file and asked to load this screen's
            // cache file by name as soon as it connects.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264226_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private CacheSyncTask cacheTask;

    private int navigationIndex = -1;

    /**
     * Starts the tapped row and logs a play event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Both return values are discarded; the logged event uses fixed strings.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264226");
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id, which
     * onContextItemSelected switches on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry is only offered when the row's item exists; the header then
                // falls back to a generic title.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone never see it.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264226_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing "material".
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a sound request after the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen.
        if (code == 50) {
            // canWriteSettings is checked again because the user may leave that screen without
            // granting anything.
            if (canWriteSettings()) {
                // Performing the permitted action is not automatic.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // The storage permission check that follows may still stop the request before
                    // the sound is set.
                    setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Not modifying system settings does the same as declining a permission.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(code, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar and indicator buttons by view id. Views with any other id are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play always sends this playlist to the service first, so pressing play also takes over
        // from another playlist.
        if (id == R.id.play) {
            // Start or resume playback.
            if (audioService != null) {
                // Since we're queueing the playlist, set the player type explicitly.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264226");
            }
        } else if (id == R.id.pause) {
            // Pause playback.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop playback.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn to show it,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous: the service advances when it plays this playlist, and
            // otherwise the local playlist advances as a manual skip.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Clicking the shuffle mode button toggles the shuffle indicator.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle reads the configured mode through getPlaylistMode, so the saved
                // preference decides the current state, not only the playlist field.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode starts from the playlist's current mode.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each click moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            switch (mode) {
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
     * Runs the item context-menu action chosen in onCreateItemContextMenu, using the group id as
     * the action and the item id as the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 means the item was not built with a row position, so it is passed to
        // the superclass unchanged.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Set only by the play actions, groups 11, 14 and 15, so only those log a play event.
        boolean played = false;
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Sound types need permission to modify system settings first; without it
                    // requestWriteSettingsPermission explains why and sends the user to the
                    // settings screen, and onActivityResult picks the request up again.
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // intentText stays null when an error toast was shown, which skips the share
                    // intent below.
                    String intentText = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // describeItem builds text such as "Title (Artist, Album, Year)" with
                            // the URL added for remote items, wrapped in the listening_to string.
                            intentText = describeItem(item);
                            // An empty result is replaced by the station name text.
                            if (intentText.length() == 0) {
                                // Fall back to the station name.
                                intentText = getString(R.string.listening_to, StationNames.getName(Radio264226.this, sourceId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intentText != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, intentText);
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackInfo = item;
                        // Dialog 3 is the progress dialog; onPrepareDialog(3) starts the
                        // track-info task for gettingTrackInfo each time the dialog is shown.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Make available offline and play it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped silently.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because getService with the same code and an equal intent returns the
                        // existing PendingIntent instead of a new one.
                        int requestCode = RequestCodes.next();
                        // Create the service intent.
                        Playlist thePlaylist = playlist;
                        String itemTitle = item.title;
                        Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        // Pass the unique ID of this playlist.
                        if (thePlaylist != null) {
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        // Pass the prefix for the PlaylistManager.
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264226_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", itemTitle);
                        }
                        // Create the playlist load intent.
                        Intent actionIntent = Radio264226_PlaylistManager.createLoadIntent(this, "Radio264226_playlist.json");
                        // The service also gets a PendingIntent that reloads this playlist from
                        // its JSON file through the playlist manager.
                        serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), actionIntent, 0));
                        // Create a pending intent using the service intent.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // The download is handed a PendingIntent that plays the track; the cache
                        // service fires it once the file is available.
                        if (playIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an intent carrying the same autoplay intent is sent to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playIntent);
                            } else {
                                // No cache service available yet, so ask it to download and then play.
                                Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Make available offline in the background.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Schedule a download of the item in the background.
                        if (cacheService != null) {
                            // Queued without an autoplay intent, so nothing plays when the
                            // download finishes.
                            cacheService.queueDownload(item.uri);
                        } else {
                            // No cache service available yet, so post an intent.
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Canceling needs a bound cache service; without one the entry does
                        // nothing.
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, like a tap on it.
            case 14:
            case 15:
                // Play this track.
                playTrack(position);
                played = true;
                break;
            case 16:
                // Pause this track.
                if (audioService != null && playlist != null) {
                    // The item counts as playing only when the service holds this playlist and the
                    // row is the playlist's current index; otherwise pause and stop do nothing.
                    boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThisItem) {
                        // This item is playing, so pause the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio264226.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop this track.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThisItem) {
                        // This item is playing, so stop the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio264226.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset.
                if (audioService != null && playlist != null) {
                    // Reset stops this item if it is the one playing and sets its saved progress
                    // to 0; reset stays false, and nothing is redrawn, when neither step can run.
                    boolean reset = false;
                    boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingThisItem) {
                        // This item is playing, so reset the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback is stopped directly on the service rather than through a stop
                        // intent.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        // Reset the saved playback progress.
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        // Force the list view to redraw itself.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Remove the cached copy.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Groups 5 and 7 to 10 are not handled in this class and go to the superclass.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (played) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264226");
        }

        // A handled group returns true even when a permission flag or a null check meant nothing
        // was done.
        return true;
    }

    /**
     * Builds the control bar and list, restores saved dialog and title state, decides whether
     * playback should start, and starts or skips the playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264226_activity_title);

        // Configure the Play/Pause/Stop buttons in the layout stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id of its own root view instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Initialize the playback buttons.
        if (playButton == null) {
            // Buttons missing from the layout stay null and get no listener.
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

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Get the dialog boxes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing or a track whose info was being loaded both count as
            // restoring, which later changes the maximum age given to loadPlaylist.
            restoringTrackInfo = showingTrackInfo;

            // The key names here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status title.
            currentTitle = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service reconnects and sends its
            // own.
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            // Menu state is restored so onCreateOptionsMenu can restart a refresh animation that
            // was running before the configuration change.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get a possible auto-play track from the intent.
        boolean startedFromNotification = false;
        Intent theIntent = getIntent();
        if (theIntent != null) {
            // The intent's track is only used on a fresh creation; after a configuration change it
            // is -1 so rotating the screen does not play the track again.
            autoPlayTrack = savedInstanceState == null ? theIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = theIntent.getBooleanExtra("fromNotification", false);
        }

        // Start playing only if we have never started before.
        startPending = savedInstanceState == null && !startedFromNotification;

        // Load the playlist, from a saved file if necessary and possible.
        if (!Radio264226_PlaylistManager.isLoading(this)) {
            // The playlist manager is not currently loading in the background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264226_track_types, R.array.Radio264226_track_files);
            // An expandable playlist is loaded by the playlist manager, which answers with a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the refresh action is offered for
            // it.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the maximum age is 0 instead while the track-info
                // dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // We need to fill the list now, using the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264226/radio_playlist_1041433_437239_264226";
                // Builds the playlist from the file, title, description and type arrays in one
                // step, so the list can be filled before this method returns.
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio264226_track_files, R.array.Radio264226_track_titles, R.array.Radio264226_track_descriptions, R.array.Radio264226_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist uses, so playlists built
                // either way share one identity.
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, no new load starts: the pending broadcast will
            // deliver the playlist. Only a fresh creation recomputes whether the list is
            // expandable; otherwise the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264226_track_types, R.array.Radio264226_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets the refresh animation, which the PLAYLIST_EXPANDED or
            // expansion error broadcast stops.
            if (Radio264226_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This allows us to use the hardware volume keys for media playing, instead of ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads to the layout.
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Get the initial rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation is kept in navigationIndex.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            navigationIndex = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 shows the track info; its view is kept in trackInfoView so
                // onPrepareDialog can fill the fields.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Clearing the flag on OK or cancel keeps the dialog from
                                        // being shown again after a configuration change.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            }
            case 3: {
                // Progress while getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Dialog 3 is an indeterminate progress dialog shown while the track-info task
                // runs.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled; with no task the dialog simply closes.
                        if (trackInfoTask != null) {
                            // Cancel the task.
                            trackInfoTask.cancel(true);
                            // Nulling the task makes the file-info listener ignore a result that
                            // still arrives.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // Removing rather than dismissing makes the next showDialog(3) build a
                            // fresh dialog.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }

        // Unknown ids go to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Set up the share button.
        if (shareMenuEnabled) {
            // A share action is always shown in the toolbar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing turned off the share item is removed from the menu.
            menu.removeItem(R.id.share);
        }
        // Set up the Refresh button.
        if (needRefreshAction) {
            // The refresh item is remembered so its action view can be expanded and collapsed as
            // the refresh animation.
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the stored item is cleared so the animation methods leave
            // the menu alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add ads to the layout.
        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so its callback cannot show dialogs for a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // Only the reference is dropped; the connection itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // Ids are compared in a switch, so each R.id value must be a compile-time constant in this
        // module.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The go-to-current-track item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Preferences are saved before the playlist is rebuilt by the playlist manager.
                savePreferences();
                // Expand the playlist.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264226");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the item is also offered to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are only handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share the current track.
                String intentText = "";
                // The service's track wins over the list's current item, even if it belongs to
                // another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    // We have a current track, either playing or stopped.
                    String trackTitle = audioService.getNowPlayingText();
                    // The "No track" placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // Only remote items add their URL; text and URL are joined by one space.
                    if (item != null && item.isRemote()) {
                        // Add the current track's URL.
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current list item is described the same way as
                    // in the context menu.
                    intentText = describeItem(playlist.getCurrentItem());
                }
                // Example: no service track and no current index leave the text empty, so the
                // station name is shared.
                if (intentText.length() == 0) {
                    // Fall back to the station name.
                    intentText = getString(R.string.listening_to, StationNames.getName(Radio264226.this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        // Returns true when handled here or by the superclass, false otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground.
        savePreferences();

        retainingInstance = false;
    }

    // Call the superclass onPrepareDialog, then set some values.
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        switch (i) {
            case 2: {
                // Each of the five sections below follows one rule: with non-empty text its
                // heading, divider line and text are shown; otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the fields of the prepared dialog.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the no-title string instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to where the view was before, if possible.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; otherwise there would be nothing to scroll yet.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the task that fetches info for gettingTrackInfo, choosing it by item
                // type.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Handle a stream.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            // A successful result builds the dialog text; an error only records
                            // the URL so the next request skips it.
                            StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the stream that gave no info.
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            // Stored so a cancel in the progress dialog can stop this task.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Skip running a new task and show the track info.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Handle a local or remote file.
                        gettingTrackInfo = item;
                        // Shared by the asset and remote tasks; it closes the progress dialog and
                        // shows dialog 2 with the result.
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The task may have completed after the user hit cancel.
                                if (trackInfoTask == null) {
                                    return;
                                }
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                                // An empty or missing title falls back to the playlist item's
                                // own; the description is always the item's.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                // With no result the album, artist and year become empty, which
                                // hides their sections in onPrepareDialog.
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                // The description always comes from the playlist item, not from
                                // the fetched info.
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                // showingTrackInfo is set before showDialog so onPrepareDialog
                                // fills the fields.
                                showDialog(2);
                            }
                        };

                        // Assets are read through a file descriptor; other items are treated as
                        // remote and read from their URI.
                        if (item.isAsset()) {
                            // This is an asset.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Build the asset path including an optional folder.
                                String relativePath = item.uri;
                                // Example: a folder of "radio" and a uri of "one.mp3" give
                                // "radio/one.mp3"; a null or empty folder leaves the uri
                                // unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch below then drops the task.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task and item are cleared so nothing waits for a result that
                                // will never come.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // The progress dialog is removed in a posted runnable, after this
                                // preparation has finished.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // This is a remote file.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is removed in the same posted
                    // way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes are the pending sound types passed to requestPermissions, so 1, 2 and 3 map to
     * ringtone, notification and alarm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the result of the permission request.
        switch (requestCode) {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index saved before the request is used, since the permission
                    // result carries no position.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen refreshes ads and the playlist only for expandable
        // playlists.
        if (playlistExpandable) {
            AdManager.refresh();

            // Refresh the playlist if needed.
            PlaylistStatus status = Radio264226_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a new expansion; a SAVED status reloads the saved file
            // if it is at most 24 hours old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info was being loaded is saved so onCreate can treat the dialog as being
        // restored.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // The failed stream URL is saved so a recreated screen still skips it.
        outState.putString("LastBad7Html", lastBadHtml);

        // Show the needed dialogs after a configuration change.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live view, since the field only holds the
                // value restored last.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save this in case we need to reconstruct the track info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the options menu state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the preferred player type.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, which will call refreshPlaybackUi after connecting.
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection
            // completes does not bind again.
            serviceBinding = true;
            // The bind intent carries the START action and player type 3 for the service.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // refreshes the UI.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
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

        // Ringtone results and errors from SetRingtoneService go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs now for an already bound service; for a new binding it also runs from
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file unless a save is already
        // running.
        if (playlistExpandable && !Radio264226_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Any cache sync task is cancelled so it stops between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered so broadcasts are not delivered to a screen that is not
        // visible.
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
        blinkReset();

        // The progress runnable may be posted on either the seek bar or the time view, so it is
        // removed from both.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clear references to the various UI elements.
        trackTitleView = null;
        // The views are looked up again on the next use.
        seekBar = null;

        // Collapses the refresh action and drops any pending request to start it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // -1 means the swatch has no background color; the text color is applied in any case.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            // Also color the Play/Pause/Stop buttons.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            // The control bar gets the swatch color when the layout has it as a LinearLayout.
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio layout for this screen.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent theIntent) {
            // All actions share one receiver, so the action string decides the branch.
            String action = theIntent.getAction();

            // Only update the controls while the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                // Update the view based on the service's state.
                String stateName = theIntent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                // The player type extra is read but not used.
                theIntent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the time to 0:00.
                    case Preparing: {
                        // Set the current track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking.
                        blinkReset();
                        // Set the progress to 0.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and shows the play button; the title is cleared
                    // unless it already reads "No track".
                    case Stopped: {
                        // Set the progress to 0.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        // Stop blinking.
                        blinkReset();
                        // Leave the current title alone if it's "No track".
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the progress timer through refreshPlaybackUi.
                    case Playing: {
                        // Start the timer.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking.
                        blinkReset();
                        break;
                    }
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so each row can show its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position from the broadcast drives both the seek bar and the time text.
                    int position = theIntent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // No seek bar.
                    int position = theIntent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String theTitle = theIntent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty or missing title is replaced by "No track".
                if (theTitle == null || theTitle.length() == 0) {
                    // Instead of an empty string, use the "No track" text.
                    theTitle = getString(R.string.no_track);
                } else {
                    // A non-empty title sent while stopped is shown as blank, unless the current
                    // title is "No track".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            // Reset the title.
                            theTitle = "";
                        }
                    }
                }
                setTrackTitle(theTitle);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String error = theIntent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Errors are shown in place of the track title.
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent theIntent) {
            String action = theIntent.getAction();

            // Both broadcasts are received but produce no visible change.
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen and to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent theIntent) {
            String action = theIntent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We loaded a new playlist or a new version of an existing playlist.
                boolean hasPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle modes are read before the playlist is replaced, so the new
                // copy keeps the user's current modes.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager shares its result through a static current playlist; a null one
                // leaves the screen unchanged.
                Playlist newPlaylist = Radio264226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded playlist gets the current repeat mode and the configured shuffle
                    // mode, whatever the file held.
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist hands the new copy to the service, keeping its current
                    // track when it matches the copy the service already holds.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Copy it to the file system.
                    savePlaylist();

                    // hasPlayer was computed against the old playlist: it is true when the service
                    // had no playlist or the same one as this screen.
                    if (hasPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blinking is restarted because the service can already be paused on the newly
                    // loaded playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We expanded a new playlist or a new version of an existing playlist.
                boolean hasPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist newPlaylist = Radio264226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (hasPlayer) {
                        // Reload the player's playlist from this new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation is stopped whether or not the manager returned a playlist.
                stopRefreshAnimation();

            } else if ("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We saved the playlist.
            } else if ("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle errors.
                String status = theIntent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs a visible change here: the refresh
                        // animation stops.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, off the UI thread, and redraws the list afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Screen whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Radio264226 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            // The loop below reads activity.playlist directly, so this local only decides whether
            // any work is done.
            Playlist thePlaylist = activity.playlist;
            boolean updated = false;
            if (thePlaylist != null && activity.cacheService != null) {
                // Update the cached state of each item and, with a service, its playback state.
                boolean mayDownload = NetworkState.isWifi();
                // Queued downloads only start when NetworkState allows downloading.
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                // With an audio service, playback states are reconciled as well as cache states.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, an empty item is used so isSameAs never matches a row.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked each step, so cancelling in onStop stops the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Test for previous downloads.
                            if (activity.cacheService.isAvailable(id)) {
                                // Only items the cache service knows about are checked.
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                // A cached item whose file cannot be confirmed loses its cached
                                // mark; a DOWNLOADED item becomes cached when its file exists and
                                // goes back to NONE otherwise.
                                if (cacheItem.cached) {
                                    // The file is marked as cached. Make sure it's still available.
                                    boolean fileExists = mayDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.markCached(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark the previous download as cached only if the file is there.
                                    boolean fileExists = mayDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.markCached(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Look for other states to change.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only if it is downloadable and
                                // not a live stream.
                                if (mobileAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    boolean enableDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (enableDownload) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // This item is not the one being played.
                                    if (!playingThisPlaylist || !isPlayingItem) {
                                        // A row still marked as playing or streaming that is not
                                        // the service's current item is set to STOPPED.
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update our playing item with the service's playback state.
                            if (playingThisPlaylist && isPlayingItem) {
                                // The playing row gets STREAMING or PLAYING from the service,
                                // PAUSED when it is paused, and no change otherwise.
                                if (activity.audioService.isPlaying()) {
                                    // The player is playing.
                                    activity.cacheService.setItemStatus(id, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // The player is paused.
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Update the cached state of all items.
                    int n = activity.playlist.size();
                    // Without an audio service only the file checks run; no playback states
                    // change.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            // Test for previous downloads.
                            if (activity.cacheService.isAvailable(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.cached) {
                                    // The file is marked as cached. Make sure it's still available.
                                    boolean fileExists = mayDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.markCached(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark the previous download as cached only if the file is there.
                                    boolean fileExists = mayDownload && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.markCached(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service.
                AudioCacheService service = activity.cacheService;
            }

            // Reports whether any item changed, which decides the redraw.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Force redraw.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "listening to" text for one item from its title, subtitles and URL.
     */
    private String describeItem(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
            // title alone gives "Song".
            if (itemTitle != null && itemTitle.length() > 0) {
                // Add any subtitle fields.
                String subTitle1 = item.artist;
                String subTitle2 = item.album;
                String subTitle3 = item.year;
                boolean hasSubtitle1 = subTitle1 != null && subTitle1.length() > 0;
                boolean hasSubtitle2 = subTitle2 != null && subTitle2.length() > 0;
                boolean hasSubtitle3 = subTitle3 != null && subTitle3.length() > 0;

                // Present subtitles are joined by ", " inside one pair of parentheses, in artist,
                // album, year order.
                if (hasSubtitle1 || hasSubtitle2 || hasSubtitle3) {
                    // There's at least one subtitle.
                    itemTitle += " (";
                    if (hasSubtitle1) {
                        // The first subtitle always gets added.
                        itemTitle += subTitle1;
                        if (hasSubtitle2) {
                            // If the second subtitle is present, add it, with a comma.
                            itemTitle += ", " + subTitle2;
                        }
                        if (hasSubtitle3) {
                            // If the third subtitle is present, add it, with a comma.
                            itemTitle += ", " + subTitle3;
                        }
                    } else {
                        // There's no first subtitle but there might be a second and maybe a third.
                        if (hasSubtitle2) {
                            // If the second subtitle is present, add it.
                            itemTitle += subTitle2;
                            if (hasSubtitle3) {
                                // If the third subtitle is present, add it, with a comma.
                                itemTitle += ", " + subTitle3;
                            }
                        } else {
                            // The second subtitle must not exist but there may be a third.
                            if (hasSubtitle3) {
                                itemTitle += subTitle3;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                // Append the URL when the item allows sharing it.
                if (item.isRemote()) {
                    // A space separates the URL from any text before it.
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // An item without a title is described by its uri, or by an empty string when that
                // is empty too.
                if (item.uri != null && item.uri.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        // The result always passes through the listening_to format string.
        return getString(R.string.listening_to, itemTitle);
    }

    private static String getAnalyticsEvent() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setTimeText(String formattedTime) {
        // The view is looked up lazily and cached; a layout without it leaves the time text unset.
        if (timeCurrentView == null) {
            // Get the view.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    /**
     * Sets a sound only after write access to external storage is granted, asking for it when
     * needed.
     */
    private void setAudioWithPermission(int requestType, int theTrackIndex) {
        // The request is stored so the permission callbacks know which sound and row to set.
        pendingRingtoneType = requestType;
        pendingTrackIndex = theTrackIndex;
        // Check whether we may write to external storage.
        int haveWritePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (haveWritePermission != PackageManager.PERMISSION_GRANTED) {
            // Request permission to write to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the explanation, OK sends the permission request with the pending type as
                // its request code; any other button clears the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Okay. Send a new request.
                                ActivityCompat.requestPermissions(Radio264226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Do nothing.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the explanation clears the request in the same way as the cancel
                // button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult with the request type as the code.
                String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The request code is the sound type, which onRequestPermissionsResult maps back
                // to a ringtone type.
                ActivityCompat.requestPermissions(
                        this,
                        permissionList,
                        requestType
                );
            }
        } else {
            // We already have permission.
            switch (requestType) {
                // With permission already granted, the sound is set at once and the request
                // cleared.
                case 1: {
                    setRingtone(theTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(theTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(theTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound
     * after checking storage, the item and the device.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Make sure external storage exists.
        String state = Environment.getExternalStorageState();
        // Only read-write mounted external storage is accepted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We have read-write mounted media.
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which shows the could-not-get-item error.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        // We can't work on a stream.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony has no ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Send an intent to the SetRingtoneService using startService.
                        Intent intent = new Intent(Radio264226.this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder for resolving the
                        // asset path, and the ringtone type.
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio264226.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio264226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available.
            Toast.makeText(Radio264226.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of a sound type for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Return a localized name of the sound type.
        int stringId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any type other than ringtone, notification or alarm throws; this class only
                // passes those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // The title is recorded even when the view is missing, so it is still saved across
        // configuration changes.
        currentTitle = title;
        if (trackTitleView == null) {
            // Get the view.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tints the control bar text and icons with the swatch text color, or with the toolbar theme's
     * text color when given -1.
     */
    private void applyToolbarColors(int swatchTextRgb) {
        if (swatchTextRgb == -1) {
            // Take the text color from the toolbar theme, if there is one.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme and no swatch, the current text color is kept.
            if (themeId != 0) {
                swatchTextRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio264226.this, themeId));
                toolbarTextColor = swatchTextRgb;
            }
        } else {
            toolbarTextColor = swatchTextRgb;
        }
        // Set a toolbar accent if we're using a toolbar theme.
        toolbarAccentColor = toolbarTextColor;
        // The accent follows the text color unless a toolbar theme supplies its own.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        // The play, pause and stop icons and the title and time text all get the same text color.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the pending request and asks, through a dialog, for permission to modify system
     * settings.
     */
    private void requestWriteSettingsPermission(int requestType, int theTrackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = theTrackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Okay. Open the write settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app, and request code
                        // 50 routes the return to onActivityResult.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Do nothing.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // Closing the dialog without a choice drops the request, like the cancel button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Asks Radio264226_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264226_PlaylistManager.class);

        // The manager's shared current playlist is seeded with this screen's path, id and modes
        // before the service starts, so the expansion has them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264226/radio_playlist_1041433_437239_264226";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264226_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays are passed by id, and the manager saves the result to the JSON
        // file once expanded.
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264226_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264226_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264226_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264226_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264226_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until the expansion or its error is reported.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.SAVE", null, this, Radio264226_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264226_playlist.json");
        // The playlist travels through the manager's static current playlist, so it is set before
        // the save action is sent.
        Radio264226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a file at most maxAge
     * milliseconds old.
     */
    private void loadPlaylist(long maxAge) {
        // Start a Service to load the list.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264226.PlaylistManager.action.LOAD", null, this, Radio264226_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264226_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Copies the given playlist to the audio service, keeping the current track
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds neither this screen's playlist nor the new one, it is
                // left alone and the new playlist is not handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the one the
                    // service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Otherwise the playing item is searched in the new playlist by
                            // identity, then by uri; example: a playing item found at row 4 sets
                            // index 4, and one found nowhere gives -1.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so its rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new playlist once it gets this far.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Draws current track and play status.
     * This sets the track title and enables the play time refresh.
     */
    private void refreshPlaybackUi() {
        // Nothing is drawn while the service is absent or plays another playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Set the title of the current track.
            if (audioService.hasTrack()) {
                // The title is only fetched when the view has not been looked up yet; playTrack
                // nulls the view to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seconds = audioService.getPosition();
                String timeString = "0:00";
                // A position of -1 is shown as 0:00.
                if (seconds != -1) {
                    timeString = TimeFormatter.format(seconds);
                }
                setTimeText(timeString);

                // The old callback is removed before posting so only one one-second timer runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Restart the timer.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view serves as the progress animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Without a menu item yet, the request waits for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation, if it's running.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Any waiting request is dropped as well.
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and isSamePlaylist matches it with
        // the service's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePreferences() {
        // Stores the first fully visible row, the playback state name and the current track in
        // this activity's private preferences.
        if (layoutManager != null) {
            // Save the list index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top of the list is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save the playback state.
                    if (playlist != null) {
                        // These two values are only written while a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        // Save the current track index.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 no permission is needed to write system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows the current playlist in the list and starts pending playback once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter, or give the existing one the new playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this screen as click and context-menu listener;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264226));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position that the user last saw.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePreferences, or the top when none is saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Mirrors the start logic in onServiceConnected, so whichever of the playlist or the
        // service arrives last starts pending playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start the selected track.
                boolean playlistChanged = ! playlist.isSamePlaylist(audioService.getPlaylist());
                // A playing service, or one paused on this same playlist, is not interrupted; the
                // request is dropped anyway.
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPending) {
                // Start the first track in the playlist.
                boolean playlistChanged = ! playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, startPending is already false and there is nothing to
                // clear.
                return;
            }
            startPending = false;
        }
    }

    /**
     * Makes a row current, hands the playlist to the service and asks it to play that row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the playlist is sent, so the service receives it already
            // pointing at the chosen row.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A missing adapter or an item that cannot be found at that position means nothing is sent
        // to the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Send the playlist to the service.
            audioService.setPlaylist(playlist);
            // Since we're queueing the playlist, set the player type explicitly.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The same play intent is reused for bindService when the screen is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(intent);
            // Reset the player UI.
            trackTitleView = null;
            // Bind to the service, which will call refreshPlaybackUi after connecting.
            if (!serviceBound) {
                serviceBinding = true;
                // Binding runs onServiceConnected, which refreshes the controls.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; example: a service playing
     * another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean whenPlaying) {
        // Only show the pause button if there's a playing track in this activity's playlist.
        boolean isPlaying = whenPlaying && isPlayingThisPlaylist();

        // Show the play icon when paused, and the pause icon when playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void blinkReset() {
        // Stop blinking and keep the time visible.
        if (blinker != null && timeCurrentView != null) {
            // Both the blinker and the time view are needed; the text is left visible so it is
            // never stuck hidden.
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stores the shuffle mode in the local playlist, the service's playlist and the shared
     * preferences, then shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Save the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Save the mode in the service.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // This saved name is what getPlaylistMode reads first.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Display a Toast notification if there's a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; without one, the local playlist's mode is used, then the
     * service's, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The configured mode is the one saved by setShuffleMode.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws when the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode, the playlist's or the service's mode is used.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, which savePreferences uses and which is
        // private to this activity.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the repeat mode in the service, the local playlist and the preferences, then shows an
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Save the mode in the service if it exists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Also save the mode in our playlist in case there's no service.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewHtml(String url) {
        // True unless this stream already gave no info.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Ignores null or empty messages and reuses one Toast object.
     */
    private void showToast(String message) {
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

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task state is cleared at once, before the posted dialog work runs.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the handler's looper thread,
            // whichever thread called this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title, album, artist, year, description, shoutcast;
                    removeDialog(3);

                    if (info == null || info == StreamInfo.empty()) {
                        // There is no stream info.
                        title = item.title;
                        album = "";
                        artist = "";
                        year = "";
                        description = item.description;
                        shoutcast = "";
                    } else {
                        // Uses the platform line separator between the parts of the title and
                        // status text.
                        String newLine = System.getProperty("line.separator");
                        // Example: item "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune"; an empty song title leaves just "Station".
                        title = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        album = "";
                        artist = "";
                        year = "";
                        description = item.description;
                        // The status text lists online state, current and unique listeners, peak
                        // and maximum listeners and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Radio264226.this.trackInfoTitle = title;
                    Radio264226.this.trackInfoAlbum = album;
                    Radio264226.this.trackInfoArtist = artist;
                    Radio264226.this.trackInfoYear = year;
                    Radio264226.this.trackInfoShoutcast = shoutcast;
                    Radio264226.this.trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing; it stops rescheduling once playback ends, and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, which shows 0:00.
                    if (position != -1) {
                        // It's playing.
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // It's stopped or has just changed.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The timer is reposted on the seek bar only while playing, so a pause or stop
                    // ends the loop.
                    if (audioService.isPlaying()) {
                        // Restart the timer.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No seek bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the timer is reposted on the time view instead.
                    if (audioService.isPlaying()) {
                        // Restart the timer.
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

}
