/*
 * Runs the radio screen: it lists a station playlist in a RecyclerView, plays rows through a bound
 * AudioService and keeps the play, pause, title and time views in step with that service. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio264820_PlaylistManager, which is started with intents and answers through local broadcasts
 * that PlaylistManagerReceiver applies. Playback changes reach the screen through
 * AudioServiceReceiver, the service connection callback and a progress runnable that reposts
 * itself each second. A per-row context menu leads to track info dialogs filled by background
 * tasks, sharing, cache actions and a permission chain that ends in SetRingtoneService. The
 * binding and receivers are set up in onStart and released in onStop, so code that reads
 * audioService must allow it to be null.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener. The adapter calls back into onItemClick and onCreateItemContextMenu
 * with row positions, and those positions are used directly as indexes into the current playlist.
 */
public class Radio264820 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text can be
     * built; nothing in this class assigns it a value other than -1.
     */
    int stationId = -1;
    /**
     * Keys for the instance state Bundle written in onSaveInstanceState and read in onCreate. Two
     * names do not match their fields: STATE_START_PROGRESS_WHEN_ACTION_READY holds
     * refreshActionShown and STATE_NEED_REFRESH_ACTION holds refreshRequested, and both sides use
     * the same pairing, so changing one side alone would swap the flags on restore.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * it differs from codes 1 to 3, which onRequestPermissionsResult maps to ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The file name goes to AudioCacheService.selectFile and the directory name to requestLoad,
     * both from cacheServiceConnection when that service connects.
     */
    private static final String AUDIO_CACHE_INFO_FILENAME = "audio_cache.dat";
    private static final String CACHE_DIRECTORY = "Radio264820_cache.dat";
    /**
     * Text shown in the track info dialog (id 2). setStreamTrackInfo fills these for live streams
     * and the TrackInfoListener in onPrepareDialog fills them for files; onPrepareDialog reads
     * them and onSaveInstanceState keeps them, while trackInfoScrollY restores the description's
     * scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task now running, kept so cancelling the progress dialog and onDestroy can
     * cancel it; every completion or failure path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address that the StreamInfoTask error callback recorded as having no stream info;
     * isNewBadHtml compares new requests against it. volatile makes a write from another thread
     * visible to later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a Parcelable, and on
     * restore its presence makes onCreate pass a maximum age of 0 to loadPlaylist instead of one
     * day.
     */
    AudioItem gettingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that must go through
     * Radio264820_PlaylistManager. It decides whether onStop saves the playlist file and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * resolves it, plays row 0 only if the service is idle for this playlist, and clears it.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private PlayerType playerType;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected LinearLayoutManager layoutManager;
    /**
     * The ringtone request waiting on permissions: code 1, 2 or 3 picks ringtone, notification or
     * alarm, and the index is the playlist row. Both are -1 when nothing is pending, and every
     * refusal, cancel or completion path resets the pair together.
     */
    private int pendingRequestCode;
    private int pendingRingtoneIndex;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast instead of queuing another one.
     */
    private Toast toast;
    /**
     * themeColor tints the play, pause and stop icons and the title and time text;
     * applyThemeColors recomputes both colors, and onToolbarSwatchReady may replace them with the
     * toolbar swatch.
     */
    private int toolbarColor;
    private int themeColor;
    private int accentColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind already in progress is not repeated, and onStop
     * clears both only after a completed bind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Gates for the context menu rows and the share action. The constructor enables only sharing,
     * and nothing in this class changes these flags afterwards.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * refreshRequested decides whether the refresh item stays in the options menu at all.
     * refreshActionShown records that progress was asked for before the menu existed, so
     * onCreateOptionsMenu can expand the item once it is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActionShown;
    private boolean refreshRequested;
    /**
     * blinkOn flips on every BlinkTimer tick and chooses the next visibility of the time view;
     * blinkHelper drives the flashing while playback of this playlist is paused.
     */
    private boolean blinkOn;
    private BlinkTimer blinkHelper;
    /**
     * Created in the constructor, so it posts to the thread that creates the activity. Background
     * callbacks post through it before touching dialogs or the fields those dialogs display.
     */
    private final Handler mainHandler;
    private boolean retainedForConfig;
    private int displayRotation;
    /**
     * Row to play taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * It outranks the default autoplay of row 0 and is cleared once used.
     */
    private int autoPlayTrack;
    boolean showingTrackInfo;
    private View trackInfoView;
    private ServiceConnection playerServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private TrackInfoLoader trackInfoRequestState;
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the four callbacks the lifecycle uses later: the player and cache
     * service connections, the blink runnable and the progress runnable. No view is touched here,
     * because the layout only exists once onCreate has run.
     */
    public Radio264820() {
        this.pendingRequestCode = -1;
        this.pendingRingtoneIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Completes the bind started in onStart or playTrack. On connect it records the service,
        // refreshes the controls, resumes blinking when this playlist is paused, reconciles the
        // activity's playlist with the service's and resolves any pending autoplay.
        this.playerServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder exposes the service through serviceReference; the null checks on
                // audioService that follow cover a reference that yields nothing.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // A service holding a non-empty playlist with the same identity has its instance
                // adopted, so the activity and service share one object and one current index. An
                // empty or missing service playlist is replaced by the activity's. A different
                // non-empty playlist in the service is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance so the rows read the
                            // same object that the service advances.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit AutoPlayTrack from the launching intent wins over the default
                    // autoplay of track 0. As in refreshPlaylistView(), it plays only when the
                    // service is stopped, or paused on a different playlist. Both markers are
                    // cleared so neither fires again from refreshPlaylistView().
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: service paused on another playlist gives isStopped false, isPaused
                    // true and isCurrentPlaylist false, so shouldPlay is true and the requested
                    // row starts. Paused on this same playlist gives false, so the user's paused
                    // track stays paused.
                    boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                    if (autoPlayTrack >= 0) {
                        if (shouldPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (shouldPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last value, and playTrack
                // uses a false serviceBound with a non-null service to bind again.
                serviceBound = false;
            }
        };
        // On connect it records the cache service, sets cacheBound and asks it to select the cache
        // info file and then load from the cache directory, in that order. On disconnect it clears
        // cacheBound and trackInfoRequestState.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile(AUDIO_CACHE_INFO_FILENAME);
                audioCacheService.requestLoad(CACHE_DIRECTORY);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                trackInfoRequestState = null;
            }
        };
        // Each tick flips the time view between visible and hidden. blinkOn starts false, so the
        // first tick hides the time, the second shows it, and so on until stopBlinking forces it
        // visible.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // INVISIBLE keeps the view's space so the controls do not shift while blinking.
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Polls the service once a second while it plays. A position of -1 shows 0:00, any other
        // position is formatted with TimeFormatter. The runnable reposts itself only while
        // isPlaying is true, so the loop ends by itself after a pause or stop. It posts through
        // the seek bar when there is one, otherwise through the time view, which is why onStop
        // removes callbacks from both.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Radio264820.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(Radio264820.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Entered once write-settings access is available. It stores the request, then asks for
     * storage permission, with a rationale dialog first when the system wants one, or, when
     * storage is already granted, calls setAsRingtone at once. Codes 1, 2 and 3 map to the
     * RingtoneManager ringtone, notification and alarm types; any other code does nothing but
     * still clears the pending pair.
     */
    private void handleRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = index;
        // When the system says a rationale is due, the explanation dialog comes before the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only OK goes on to the permission request, using the stored request
                            // code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264820.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly. requestCode doubles as
                // the permission request code, which is how onRequestPermissionsResult knows which
                // sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Storage is already granted, so no callback will come back; the pending pair is
            // cleared here after the sound is set.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Resolves the shuffle mode in priority order: the PLAYLIST_MODE preference, then this
     * activity's playlist, then the service, then SEQUENTIAL. Example: no preference saved,
     * playlist null, service bound gives the service's mode. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Asks the playlist manager service to load Radio264820_playlist.json with the given maximum
     * age in milliseconds; callers pass 86400000, which is one day, or 0. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.action.LOAD", null, this, Radio264820_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264820_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264820_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this activity and the string "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called from the StreamInfoTask success callback, or directly with empty info for an address
     * already known to fail. The task fields are cleared at once; the dialog swap, field updates
     * and scroll reset run on the main thread, where removing dialog 3 before showing dialog 2
     * keeps only one of them on screen.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio264820.this.removeDialog(3);
                    setStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio264820.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text for a live stream. StreamInfo.empty() is compared by identity, so
     * only that very instance counts as no info. Artist, album and year are always cleared, which
     * makes onPrepareDialog hide those three sections for streams.
     */
    private void setStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with current song "Song" gives "Station", a blank
            // line, then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            // Five lines joined by the platform line separator: online or offline from status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through a string resource.
            shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be different
     * objects, then stores its name under PLAYLIST_MODE so getDefaultPlaylistMode and later
     * playlists pick it up; commit writes synchronously. A null or empty message skips the toast,
     * which keeps the options menu variants silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && !toastMessage.isEmpty()) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service, the activity's playlist and the REPEAT_MODE
     * preference. The loaded and expanded broadcast handlers copy the current playlist's repeat
     * mode into the new playlist, so a change made here survives a refresh.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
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

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses or outside taps, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_WRITE_SETTINGS matches the code passed to startActivityForResult in
        // requestWriteSettingsPermission. After write access is granted, the flow re-enters
        // handleRingtonePermission so the storage permission is still checked.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Write access granted: both pending fields must still be set, since any earlier
            // refusal path has already reset them to -1.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneIndex != -1) {
                    this.handleRingtonePermission(this.pendingRequestCode, this.pendingRingtoneIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and mode buttons by view id; a null view is ignored. Prev and next go
     * through the service only while it plays this playlist; otherwise they move the local current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist. Going through startService keeps the service
            // started beyond the binding that onStop drops.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264820");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Moving the local index alone means the next Play press, which reads
            // playlist.getCurrentIndex(), starts from the newly chosen row.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode through getDefaultPlaylistMode, so a saved
            // preference decides the direction: SEQUENTIAL turns into SHUFFLE, and any other value
            // turns back into SEQUENTIAL.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
            // playlist or a null mode as OFF, so the first press then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Negative positions are ignored; any other position goes to playTrack, which itself checks
     * that the adapter has an item there, and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264820");
    }

    /**
     * Builds the row menu only for a valid row. Each entry's group id names the action and its
     * item id carries the row position, which onContextItemSelected reads back: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Track info needs an item at that row, and
     * ringtone also needs a device with voice service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasVoiceService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the playlist row. Groups 1 to 3 pass
     * through write-settings access and storage permission before setAsRingtone runs, 4 shares, 6
     * opens the track info progress dialog, 11 to 19 drive playback and caching, and any other
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuAction = item.getItemId();

        if (menuAction != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // With write access already granted the flow jumps to the storage
                            // check; otherwise requestWriteSettingsPermission stores the pair and
                            // onActivityResult resumes the chain.
                            if (canWriteSettings()) {
                                handleRingtonePermission(1, menuAction);
                                return true;
                            }
                            requestWriteSettingsPermission(1, menuAction);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                handleRingtonePermission(2, menuAction);
                                return true;
                            }
                            requestWriteSettingsPermission(2, menuAction);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                handleRingtonePermission(3, menuAction);
                                return true;
                            }
                            requestWriteSettingsPermission(3, menuAction);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(menuAction);
                                if (track != null) {
                                    String shareText = getListeningText(track);
                                    // The station name from StationNames replaces the share text
                                    // when the built text comes back empty.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Play after download, only for remote items that are not live
                            // streams. A PLAY intent for the row is wrapped in a PendingIntent
                            // together with a second PendingIntent that reloads the playlist file,
                            // and the cache service uses it as the autoplay action once the
                            // download is done. Without a bound cache service the same download
                            // goes out as an AudioCache DOWNLOAD intent.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = this.playlist.getItem(menuAction);
                                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                        // Each PendingIntent takes its own code from
                                        // RequestCodes.next(), so one does not overwrite another
                                        // that matches the same intent.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlistCopy = this.playlist;
                                        String itemName = track.title;
                                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", menuAction);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                        if (playlistCopy != null) {
                                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlistCopy.id);
                                        }
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264820_PlaylistManager.getActionPrefix());

                                        if (itemName != null && !itemName.isEmpty()) {
                                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", itemName);
                                        }

                                        // The load intent lets whatever fires the autoplay intent
                                        // reload this playlist from its JSON file first.
                                        Intent loadIntent = Radio264820_PlaylistManager.createLoadIntent(this, "Radio264820_playlist.json");

                                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

                                        // A null PendingIntent means nothing can be handed to the
                                        // cache, so the user is told the audio service could not
                                        // start.
                                        if (pi != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, false, true, pi);
                                                break;
                                            }
                                            Intent dlIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", track.uri);
                                            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            dlIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pi);
                                            startService(dlIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Queues a remote, non-live row for download without playing it: a
                            // direct call when the cache service is bound, otherwise a DOWNLOAD
                            // intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(menuAction);
                                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(downloadItem.uri);
                                            return true;
                                        }
                                        Intent queueIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        queueIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                                        queueIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        startService(queueIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Cancelling needs the bound cache service; without it nothing happens
                            // and the selection still returns true.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem cancelItem = playlist.getItem(menuAction);
                                    if (cancelItem != null) {
                                        audioCacheService.cancelDownload(cancelItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Both groups simply play the row and then fall through to the Play
                            // event below.
                            case 14:
                            case 15:
                                playTrack(menuAction);
                                break;

                            // Pause and stop act only when the service is on this playlist and the
                            // row is its current one, so these entries cannot pause or stop
                            // another track.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuAction)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuAction)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Resets the row's saved progress to 0 in the cache; if the row is the
                            // one now playing, playback is stopped first. Rows are redrawn only
                            // when something changed and an adapter exists.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean refreshNeeded = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuAction)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.updateProgress(playlist.getUri(menuAction), 0);
                                        }
                                        refreshNeeded = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getUri(menuAction), 0);
                                        refreshNeeded = true;
                                    }

                                    if (refreshNeeded) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            // Deletes the row's cached file, directly when the cache service is
                            // bound, otherwise through a DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(menuAction);
                                    if (deleteItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(deleteItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", deleteItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached from groups 11, 14 and 15 after they break out of the inner
                        // switch; the other groups leave with return or break menuGroups, which
                        // skips this Play event.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264820");
                        return true;
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(menuAction);
                if (track != null) {
                    track.type.isLiveStream();
                    gettingTrackInfo = track;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and refresh state, reads launch
     * extras, then obtains a playlist in one of three ways: start a file load when the playlist is
     * expandable, build it at once from resources when it is not, or, while the manager is already
     * loading or expanding, wait for its broadcast. Binding to the service happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio264820_activity_title);

        // The music_controls stub in audio_main is filled with the radio_controls layout; a null
        // result hides the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already held, and this activity handles their clicks
        // in onClick.
        if (this.playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler view must exist in the layout, since it is used here without a null check;
        // setHasFixedSize tells it that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startProgressWhenReady = false;

        // A saved state restores the dialog fields, refresh flags and expandable flag; a saved
        // gettingTrackInfo marks a fetch that was underway.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Radio264820.STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(Radio264820.STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(Radio264820.STATE_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                startProgressWhenReady = true;
            }

            trackInfoTitle = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Radio264820.STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Radio264820.STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Radio264820.STATE_STATUS_TEXT);

            // The saved status text is put back on the title view at once, before the service has
            // connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshActionShown = savedInstanceState.getBoolean(Radio264820.STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshRequested = savedInstanceState.getBoolean(Radio264820.STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(Radio264820.STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent myIntent = this.getIntent();
        boolean fromNotification = false;

        if (myIntent != null) {
            // A restored instance ignores AutoPlayTrack, so recreating the activity does not start
            // playback a second time.
            autoPlayTrack = (savedInstanceState == null) ? myIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = myIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from a notification autoplays row 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Radio264820_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264820_track_types, R.array.Radio264820_track_files);
            if (playlistIsExpandable) {
                refreshRequested = true;
                // Example: a fresh launch passes 86400000 ms, one day, as the maximum age;
                // restoring with the info dialog open or a fetch underway passes 0.
                long maxAge = (!this.showingTrackInfo && !startProgressWhenReady)
                    ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle mode and repeat off; its id is the class name, the same
                // id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264820/radio_playlist_1041433_437239_264820";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio264820_track_files, R.array.Radio264820_track_titles,
                        R.array.Radio264820_track_descriptions, R.array.Radio264820_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getDefaultPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh instance recomputes the flags; the chained assignment sets
            // refreshRequested and playlistIsExpandable to the same value.
            if (savedInstanceState == null) {
                refreshRequested = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264820_track_types, R.array.Radio264820_track_files);
            }

            // While expansion runs the refresh progress is requested; before the menu exists
            // showRefreshAction only records it.
            if (Radio264820_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the controls take their color from the toolbar_theme
        // attribute.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog, whose content view is kept
     * in trackInfoView so onPrepareDialog can fill it; id 3 is the indeterminate progress dialog
     * shown while info is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // OK and cancel both clear showingTrackInfo, so a later saved state does not mark
                // the dialog as showing.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog stops a running task, clears the fetch item and
            // removes the dialog so it is rebuilt fresh next time; with no task running nothing
            // happens.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced onto the action bar when showShareAction is set, otherwise removed from the
     * menu. The refresh item is kept only when refreshRequested, and progress asked for before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshRequested) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActionShown) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and clears the fetch item and the service reference before
     * the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle items set the mode but leave handled false, so
     * they also reach the superclass; the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh first saves the list position and current track, then asks the manager to
            // rebuild the playlist; the result arrives as PLAYLIST_EXPANDED and is applied by
            // PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264820");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the address when the current item is remote. Example:
                // now-playing "Song" and remote uri U give the listening_to text for "Song", a
                // space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is used, and when all of
                    // this yields nothing the station name is shared.
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(shareIntent);

                handled = true;
                break;

            // These two set the mode without a toast, since the message argument is null.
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

        if (handled) return true;

        if (!super.onOptionsItemSelected(item)) return false;

        return true;
    }

    /**
     * Saving here stores the list position and current track every time the screen leaves the
     * foreground; retainedForConfig is cleared for the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the track info fields into
     * trackInfoView; for id 3 it starts the fetch whose callback will replace the progress dialog
     * with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null title and an empty one both show track_has_no_title.
                    String displayTitle = this.trackInfoTitle;
                    if (displayTitle != null) {
                        if (displayTitle.length() <= 0) {
                            displayTitle = this.getString(R.string.track_has_no_title);
                        }

                        titleView.setText(displayTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when the value is
                // non-empty. Otherwise all three are removed so no empty heading remains.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can be reached; it runs only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else {
            // Live streams use StreamInfoTask unless their address equals lastBadHtml, in which
            // case empty info is shown at once; files use AssetInfoTask for bundled assets and
            // RemoteInfoTask for everything else.
            if (id != 3) return;

            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        // Success shows the dialog through showTrackInfo; the error callback only
                        // records the address for the two codes named below.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3: the server has no info for this address, so it
                                // is not asked again. onStreamInfo follows with the empty info.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                // Clears the task state at once, then on the main thread swaps the progress dialog
                // for the info dialog. A null info leaves title, album, artist and year null,
                // which onPrepareDialog shows as no title with those sections hidden.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info != null ? info.title : null;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset files are opened through AssetManager.openFd and the descriptor is handed
                // to the task.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;

                    try {
                        String filename = item.uri;
                        // Example: playlist folder "music" and uri "a.mp3" give "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String assetPath = (folder != null && !"".equals(folder)) ?
                            folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio264820.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed on the main thread.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio264820.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the codes handleRingtonePermission sent; on a grant the stored row is set
     * as the matching sound type. An empty grantResults counts as refusal, other codes go to the
     * superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED manager status starts a new
     * expansion, SAVED starts a load with a one-day maximum age, and other statuses do nothing.
     * AdManager.refresh runs only in this expandable case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistIsExpandable) return;

        AdManager.refresh();
        PlaylistStatus status = Radio264820_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the live dialog only
     * while it shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.refreshActionShown);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.refreshRequested);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, then registers the three local
     * receivers, each guarded by its null field so a repeated onStart does not register twice.
     * refreshPlaybackUi runs last and only acts if audioService is already set; otherwise
     * onServiceConnected refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerServiceConnection, BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters the receivers and stops both the blink and the
     * progress loops. trackTitleView and seekBar are dropped so they are looked up again, and the
     * refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager works avoids sending it a second request on top of
        // its own save or expansion.
        if (this.playlistIsExpandable && !Radio264820_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(playerServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.stopBlinking();
        if (this.seekBar != null) this.seekBar.removeCallbacks(this.progressUpdater);
        if (this.timeCurrentView != null) this.timeCurrentView.removeCallbacks(this.progressUpdater);

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. titleColor goes to applyThemeColors,
     * where -1 again means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main, which onCreate expects to hold recycler, the music_controls stub and
     * contentAdLayout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist's current index first, so the choice is kept even when playback cannot
     * start. Playback needs both an adapter item at the position and a service; the service then
     * gets this playlist and a PLAY intent for the row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;

        // An empty adapter row or a missing service ends here with only the index moved.
        if (currentItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing trackTitleView makes refreshPlaybackUi, which sets the title only when that
        // field is null, show the new now-playing text. If serviceBound is false while
        // audioService is still set, the same PLAY intent is used to bind again.
        trackTitleView = null;
        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            serviceBinding = true;
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * statusText always takes the title, even without a view, because it is saved in the instance
     * state and compared against no_track by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sends EXPAND to the manager with the four resource array ids and the file name;
     * SAVE_AFTER_EXPANDING asks it to write the JSON file as well. The refresh progress stays
     * shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264820_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264820/radio_playlist_1041433_437239_264820";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The manager takes its starting playlist from this static slot, built with the same path,
        // id, shuffle mode and repeat OFF as onCreate.
        Radio264820_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264820_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264820_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264820_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264820_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264820_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first call and otherwise rebinds it, then scrolls to the listIndex
     * saved by savePlaybackState, 0 if none. With both a playlist and the service present it
     * resolves pending autoplay with the same rules as onServiceConnected; whichever runs first
     * clears the markers.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264820));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's own preferences file, written by savePlaybackState.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions return true and skip
     * the write-settings step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Used to hide the ringtone menu entry and to refuse TYPE_RINGTONE on devices without voice
     * calls.
     */
    private boolean hasVoiceService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // PHONE_TYPE_NONE means no voice calls. A missing TelephonyManager counts as voice-capable.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for TYPE_RINGTONE a voice-capable device. Passing all, SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back through the
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without voice support.
                    if (!hasVoiceService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Player settings live in a file with a fixed name rather than this activity's getPreferences
     * file, which is where PLAYLIST_MODE and REPEAT_MODE are kept.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through the manager's static setLastPlaylist slot; the intent
     * itself carries only the file name to save to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.action.SAVE", null, this, Radio264820_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264820_playlist.json");
        Radio264820_PlaylistManager.setLastPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index, all in this activity's own preferences.
     * Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both exist and isSamePlaylist agrees. AudioServiceReceiver ignores every
     * broadcast when this is false, and the UI refreshes depend on it too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null
            && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The time view is looked up lazily and kept, since onStop clears only trackTitleView and
     * seekBar.
     */
    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; hideRefreshAction collapses it
     * and clears the pending flag.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshActionShown = false;
        } else {
            // The menu is not ready yet; start the progress once it is created.
            this.refreshActionShown = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshActionShown = false;
    }

    /**
     * One Toast is created lazily and reused, so setText and show replace the text of a toast
     * still on screen instead of stacking another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 takes the primary color of the toolbar_theme attribute when that resolves to a non-zero
     * resource; any other value is used as it is.
     */
    private void applyThemeColors(int colorToUse) {
        if (colorToUse == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = colorToUse;
        }

        // accentColor starts equal to themeColor and is then derived from the same theme with
        // themeColor as its fallback.
        this.accentColor = this.themeColor;
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (colorTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorTheme), this.themeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the color only where the icon has pixels, keeping its shape.
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Builds a title followed by album, artist and year in parentheses, using only the non-empty
     * parts, then appends the address for remote items. Example: title "T", no album, artist "A",
     * year "1999" and remote uri U give "T (A, 1999) U". The result always goes through the
     * listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                listeningText = track;

                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = listeningText + " (";
                    if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasArtist) {
                            listeningText = listeningText + ", " + artist;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                }

                // The address is separated from the title part by one space.
                if (audioItem.isRemote()) {
                    String uri = audioItem.uri;
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + uri;
                }
            } else {
                // Without a title the uri alone is used, and the remote address is not appended a
                // second time.
                String name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listeningText);
    }

    /**
     * Acts only while the service is on this playlist. It sets the title only when trackTitleView
     * is not yet held, writes the current time, restarts the one-second progress loop while
     * playing, and shows play or pause.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a second copy of the runnable from being
                    // queued on the time view.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while playing this playlist, and play shows otherwise; the two are never
     * visible at the same time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the pending pair and asks the user before opening the system MANAGE_WRITE_SETTINGS
     * screen for this package.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                            // REQUEST_WRITE_SETTINGS is handled in onActivityResult. Any button
                            // other than the positive one clears the pending request.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
            });
    }

    /**
     * True for a non-null address other than the last failing one; a null address never counts as
     * new, so an item without a uri gets empty stream info.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * A cached entry counts only when the cache service is bound, the name is non-empty and the
     * file at the service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the playing position over from the service's playlist to a newly loaded one.
    private void updateBeforeLoad(Playlist newPlaylist) {
        // If the service's playlist matches the activity's, only the player state is carried over.
        // Otherwise only a playlist with the same identity carries its position; a different one
        // returns without handing the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the playing
                    // item; otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A miss or out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state, and the service is then switched to
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the timer and forces the time view visible, so a stop never leaves it hidden; without
     * a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily here, since onStop drops it.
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
     * Blinking runs only while playback of this playlist is paused; the state broadcasts for
     * playing, stopped and preparing stop it.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Reconciles the cache service's per-item state with the files on disk and with what the
     * service is playing, inside doInBackground. onPostExecute redraws the rows only when an item
     * changed and the task was not cancelled; onStop cancels it, and the loops check isCancelled
     * each row.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // A cached entry keeps its mark only while cacheUsable is true and its file
                // exists; downloadAllowed decides whether QUEUED rows are queued again.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A cached entry loses its mark when its file is gone or
                                // cacheUsable is false; a DOWNLOADED entry gains the mark when the
                                // file is there and otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Remote, non-live QUEUED rows are queued again when downloads are
                                // allowed; a PLAYING or STREAMING row that is not the service's
                                // current row becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state the row is
                            // left as it is.
                            if (isCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk checks run, and continue skips rows that
                    // need no change so they do not set changed.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.markCached(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The redraw is skipped after cancellation, when the activity may already be stopping.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's last playlist
     * with the current repeat mode and the saved shuffle mode, carry over the playing index with
     * updateBeforeLoad and redraw; LOADED also saves the file and refreshes the controls, while
     * EXPANDED hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is decided before the field is replaced: true when the service has
                // no playlist or holds one with the old playlist's identity, so the service is
                // moved to the new instance too.
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio264820_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateBeforeLoad(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio264820_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateBeforeLoad(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.dalroren.radio.al.alam.Radio264820.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action here, hiding the refresh progress; a status
                // extra that is not a PlaylistStatus name makes valueOf throw
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED updates the
     * buttons, blinking and progress per state and redraws the rows; POSITION_CHANGED moves the
     * seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name; a missing extra makes valueOf throw
                // NullPointerException and an unknown name IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (Radio264820.this.audioService != null) {
                            Radio264820.this.setTrackTitle(Radio264820.this.audioService.getNowPlayingText());
                        }
                        Radio264820.this.updatePlayPauseButtons(true);
                        Radio264820.this.stopBlinking();
                        if (Radio264820.this.seekBar != null) {
                            Radio264820.this.seekBar.setProgress(0);
                        }
                        Radio264820.this.setTimeText("0:00");
                        break;

                    case Stopped:
                        Radio264820.this.resetProgress();
                        Radio264820.this.updatePlayPauseButtons(false);
                        Radio264820.this.stopBlinking();
                        // After a stop the title is blanked unless it already shows no_track or
                        // was never set.
                        if (Radio264820.this.statusText != null && !Radio264820.this.statusText.equals(Radio264820.this.getString(R.string.no_track))) {
                            Radio264820.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Radio264820.this.refreshPlaybackUi();
                        Radio264820.this.updatePlayPauseButtons(true);
                        Radio264820.this.stopBlinking();
                        break;

                    case Paused:
                        Radio264820.this.updatePlayPauseButtons(false);
                        Radio264820.this.startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio264820.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio264820.this.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0, which shows as the start of the track.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264820.this.seekBar.setProgress(position);
                    Radio264820.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264820.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is replaced by an empty title, unless statusText is null or already
                // reads no_track, in which case the text is shown.
                if (text == null || text.length() == 0) {
                    text = Radio264820.this.getString(R.string.no_track);
                } else if (Radio264820.this.audioService != null && Radio264820.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio264820.this.statusText != null && !Radio264820.this.statusText.equals(Radio264820.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio264820.this.setTrackTitle(text);
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title; a missing message leaves the title as it was.
            if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio264820.this.setTrackTitle(message);
                }
            }
        }
    }
}
