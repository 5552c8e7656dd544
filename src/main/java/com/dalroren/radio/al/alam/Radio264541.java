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
 * The activity is its own view click listener and the list adapter's item-click and context-menu
 * listener, so taps on the control buttons arrive in onClick, row taps in onItemClick and long
 * presses in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio264541 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * One file name shared by loadPlaylist, reloadPlaylist, savePlaylist and the load intent built
     * for cache-and-play, so every load and save goes to the same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Radio264541_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. Passed as the maximum age of a saved playlist
     * to load on a normal start and on restart; onCreate passes 0 instead while restoring a
     * track-info dialog.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 24L * 60L * 60L * 1000L;

    // Dialog ids
    private static final int DIALOG_TRACK_INFORMATION = 2;
    /**
     * The progress dialog id: showing it makes onPrepareDialog start a loader, and fetchTrackInfo
     * later removes it and shows the information dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
     * hands the service a playlist or a play intent.
     */
    private static final int PLAYER_TYPE_STREAM_CAST = 3;

    // Context menu item groups
    private static final int AUDIO_SET_RINGTONE = 1;
    /**
     * The three sound groups also serve as permission request codes: requestRingtonePermission
     * passes them to requestPermissions, and onRequestPermissionsResult switches on them to pick
     * the RingtoneManager type.
     */
    private static final int AUDIO_SET_NOTIFICATION = 2;
    private static final int AUDIO_SET_ALARM = 3;
    private static final int AUDIO_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups eleven to nineteen drive the cache and playback branches of onContextItemSelected; as
     * with the groups above, each menu item carries the list position in its item id.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_QUEUE_FOR_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_OR_PAUSE = 14;
    private static final int CONTEXT_MENU_CANCEL_AUTOPLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    // Permissions codes
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Station id passed to StationNames.getName to build the fallback share text when no track
     * text is available.
     */
    int channelId = -1;
    /**
     * pendingRequestCode and pendingRingtoneType carry the chosen action and playlist index across
     * the rationale dialog, the system permission prompt and the write-settings screen. -1 in both
     * means nothing is pending, and every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Start values are replaced in applyToolbarTheme; toolbarColor is the tint for the play, pause
     * and stop buttons and the colour of the title and time texts.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set from the light vibrant colour in onToolbarSwatchReady and used as the background of the
     * music controls.
     */
    private int toolbarSwatchColor;

    // Service objects
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart and playTrack do not bind a second time. onStop clears both when it
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps one registration at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, the cache branches of onContextItemSelected fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Feature preferences
    private boolean ringtoneEnabled = false;
    /**
     * Feature flags: each gates both the matching context menu entry and the handling of that
     * entry in onContextItemSelected. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Playlist objects
    private Playlist playlist;

    /**
     * Reconciles the cache with disk and playback in the background; onStop cancels it and drops
     * the reference.
     */
    private Radio264541.CacheSyncTask cacheSyncTask;

    // Async tasks
    private TrackInfoLoader pendingInfoDialog;
    /**
     * The running track-info loader. Cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by fetchTrackInfo once a result arrives.
     */
    TrackInfoTask loadTask;

    // Track info async task caching
    AudioItem currentItem;
    /**
     * Inflated with the information dialog; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View infoView;
    /**
     * Text for each section of the information dialog; onSaveInstanceState saves them and onCreate
     * reads them back so the dialog can be refilled after a rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the description, saved across configuration changes and reapplied
     * after layout in onPrepareDialog; fetchTrackInfo resets it to 0 for new info.
     */
    int infoScrollY;
    /**
     * The uri isNewHtml compares against: a live stream whose uri equals it gets info without
     * stream data instead of a StreamInfoTask. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // UI elements
    private TextView timeView;
    /**
     * The views are looked up lazily by the setters and cached; onStop sets titleView and seekBar
     * back to null so they are found again afterwards.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Used by refreshList to scroll to the saved row and by savePlaybackState to read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity;
     * fetchTrackInfo and the dialog preparation post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * True while the information dialog is meant to be open. Saved in the bundle so onCreate
     * restores it; the OK button and cancelling the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources describe a list that must be expanded through the playlist
     * manager; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * autoPlayOnLoad is true only on a fresh launch that did not come from a notification.
     * Together with autoPlayTrack it is consumed once by whichever of onServiceConnected and
     * refreshList first has both a playlist and a service.
     */
    private boolean autoPlayOnLoad;
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh launch; -1 means no explicit
     * track.
     */
    private int autoPlayTrack = -1;
    /**
     * Kept only when needRefreshAction is set; its action view is expanded to show refresh
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress was requested before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is created.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item; set when the playlist is expandable and restored from the
     * bundle.
     */
    private boolean needRefreshAction;

    /**
     * Toggles the time text each tick to show paused playback. Started on Paused, and stopped on
     * Playing, Preparing and Stopped, where the view is also forced visible so a stop in mid-blink
     * does not leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from timeBlinkVisible false, the first tick hides the view and flips the
            // flag, the second shows it, and so on.
            if (timeView != null) {
                if (timeBlinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Declared after blinkTimer, but the runnable reads it only when it runs, after construction,
     * so the order of the fields does not matter.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Runs once a second while the service plays: it writes the position to the seek bar and the
     * time text, then schedules itself only if the service still reports playing, so the chain
     * ends on its own at pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the text shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // With a seek bar present the next tick is posted on it, and the return below
                    // skips the text-only path.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // timeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Bound in onStart and in playTrack; it stores the service, refreshes the controls and settles
     * which Playlist instance the screen and the service share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder holds a reference to the service; audioService can still be null after
            // this, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Done first so the title, time and buttons reflect the service as soon as it is
            // available.
            refreshPlaybackUi();

            // onStop stops the blink timer, so it is restarted here when the service is paused on
            // this same list.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Restore recently played playlist
            if (playlist != null) {
                if (audioService != null) {
                    // If the service holds the same list, that instance is adopted so current
                    // index and state are shared. If the service has none, ours is handed over. A
                    // different non-empty list is left alone here, though autoplay below may
                    // replace it through playTrack.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Each time a list is shared with the service, this screen's player
                            // type is set and service autoplay is turned off.
                            audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                            audioService.setAutoPlay(false);

                            // The adapter is pointed at the service's instance so the rows show
                            // the service's current index and state.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no list, or an empty one, so this screen's list becomes
                        // the service's list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                        audioService.setAutoPlay(false);
                    }

                    // Autoplay runs only once per launch, because both flags are cleared after
                    // use. An explicit track from the intent takes priority over starting at track
                    // 0. As in refreshList, it plays only when the service is stopped, or paused
                    // on another list.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For example, when the service is paused on this same list, mayPlay is false,
                    // so a relaunch leaves the pause as it is.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnLoad = false;
                    } else if (autoPlayOnLoad) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        autoPlayOnLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the cache service; both calls below run on every
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache data file first, then asks the service to load this
            // screen's own cache file.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.requestLoad("Radio264541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cleared together with the bound flag when the cache service disconnects.
            pendingInfoDialog = null;
        }
    };

    /**
     * Builds share text for one item: "Title (year, album, artist)", then the uri for remote
     * items, wrapped in the listening_to string. Example: title "Song", empty year, album "A",
     * artist "B", remote uri "u" gives "Song (A, B) u" as the argument. A null item gives an empty
     * argument.
     */
    private String describeItem(AudioItem item) {
        String formatted = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String track = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean haveTrack;
                boolean haveAlbum;
                boolean haveArtist;

                // The year field is held in the local named track; a part counts as present only
                // when non-null and non-empty.
                haveTrack = track != null && track.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;

                // Parentheses appear only when at least one part is present, and ", " is placed
                // only between present parts, so year, album and artist never leave empty
                // separators.
                if (haveTrack || haveAlbum || haveArtist) {
                    itemTitle = itemTitle + " (";
                    if (haveTrack) {
                        itemTitle = itemTitle + track;
                        if (haveAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }
                        if (haveArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                    } else if (haveAlbum) {
                        itemTitle = itemTitle + album;
                        if (haveArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                    } else if (haveArtist) {
                        itemTitle = itemTitle + artist;
                    }
                    itemTitle = itemTitle + ")";
                }

                // In this branch the title is non-empty, so the length check always passes and a
                // space separates the uri from the title.
                boolean hasUrl = item.isRemote();
                if (hasUrl) {
                    String uri = item.uri;
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + uri;
                }

                formatted = itemTitle;
            } else {
                // With no title the uri stands alone, without parentheses; if it too is empty the
                // argument stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    formatted = item.uri;
                }
            }
        }

        // The built text is always passed as the argument to the listening_to resource.
        return getString(R.string.listening_to, formatted);
    }

    /**
     * Second step of assigning a sound: the pending pair is stored first so the dialog callbacks
     * and onRequestPermissionsResult can find the playlist index. If storage permission is missing
     * it asks, after a rationale when the platform wants one; if granted it calls setRingtone at
     * once.
     */
    private void requestRingtonePermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, set above, so
                                // onRequestPermissionsResult receives the same action code.
                                ActivityCompat.requestPermissions(Radio264541.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the request and clears the
                                // pending pair.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the rationale dialog clears the pending pair like Cancel
                        // does.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted

            switch (requestCode) {
                // Maps the action code to the RingtoneManager type; any other code sets nothing
                // but still clears the pending pair below.
                case AUDIO_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case AUDIO_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
        // getPreferences, which holds the scroll position and player state.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAgeMillis) {

        // Asks the playlist manager service to load the saved playlist file, passing the maximum
        // accepted age. The outcome comes back as PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which calls reloadPlaylist.
        Intent intent =
                new Intent(
                        "com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.LOAD", null,
                        this,
                        Radio264541_PlaylistManager.class);

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILE);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Result callback for the info loaders: it clears loadTask and currentItem at once, so a later
     * save no longer carries a pending fetch, then posts the dialog work to handler.
     */
    void fetchTrackInfo(final AudioItem item, final StreamInfo info) {

        loadTask = null;
        currentItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String status;

                    // Stream data counts as present only when info is non-null and is not the
                    // StreamInfo.empty() instance, compared by reference.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" with stream song "Song" gives "Station",
                        // two line breaks, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // One line each for online or offline (any non-zero status is online),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined by the system line separator.
                        status =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description comes from the item itself.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top of the description.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Shown only after every field is set, because onPrepareDialog reads them to
                    // fill the dialog.
                    showDialog(DIALOG_TRACK_INFORMATION);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's list, then persists its
     * name under PLAYLIST_MODE so getPlaylistMode returns it from then on. A toast appears only
     * for a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // mode.name() is stored, which is exactly what Playlist.ShuffleMode.valueOf in
                // getPlaylistMode expects to read back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, on this screen's list and under REPEAT_MODE in the
     * preferences, with an optional toast like setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which switches on the button id; backing out of the dialog
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayButtons(boolean playing) {

        // Pause shows only when the service is playing and its list is this screen's list, so
        // playback of another list leaves the play button visible here. Each button is set to the
        // opposite visibility of the other.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never new, so a live stream with no uri gets info without stream data.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick taps replace the text instead of queueing
            // several messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step when system settings are not writable: after confirmation it opens the
     * write-settings screen for this package. The answer arrives in onActivityResult under
     * PERMISSION_WRITE_SETTINGS, which continues to requestRingtonePermission if access was
     * granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The "package:" data uri tells the settings screen which app to show.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void setTimeText(String text) {
        // Looked up on first use and cached; a layout without the view simply leaves the text
        // unset.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Tints the control buttons and texts. An accentColor of -1 means none was given, so the
     * toolbar theme's text colour is used; if the theme attribute is missing, toolbarColor keeps
     * its last value. toolbarAccentColor is derived from toolbarColor through the theme's accent.
     */
    private void applyToolbarTheme(int accentColor) {

        if (accentColor != -1) {
            toolbarColor = accentColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                int secondaryTextColor = ThemeUtils.getTextColor(context);
                toolbarColor = secondaryTextColor;
            }
        }

        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
            int accentedColor = ThemeUtils.getAccentColor(context, toolbarColor);
            toolbarAccentColor = accentedColor;
        }

        // The same toolbarColor is applied to play, pause, stop, the title and the time text, with
        // SRC_IN tinting the button icons.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Names a sound type for the error toasts in setRingtone. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }


    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * item, and telephony when the type is a ringtone. Each failed check shows its own long toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only phone ringtones need telephony: a device reporting PHONE_TYPE_NONE
                        // can still set an alarm or notification sound, but a ringtone there shows
                        // the Wi-Fi toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            // SetRingtoneService reports back through the RINGTONE_SET and ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the bundle and compared with no_track
     * by AudioServiceReceiver.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the index locally, then, only when the adapter has an item there and a service is
     * known, hands the playlist to the service and starts it with the play action and TRACK_INDEX.
     * recyclerView must already exist, as set up in onCreate.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM_CAST;
            audioService.setAutoPlay(false);

            // Start the service
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // refreshPlaybackUi only fetches the now-playing text when titleView is null, so
            // dropping it here makes the next refresh show the new track's title.
            titleView = null;

            // While unbound the service is bound and onServiceConnected refreshes the UI; when
            // already bound the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean hasTelephony() {
        // Returns true unless a telephony manager exists and reports PHONE_TYPE_NONE, so a missing
        // manager counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Rebuilds the list from the track resources: an empty expander is set as the manager's
     * current playlist, then the manager service is started with the EXPAND action, the four
     * resource arrays and save-after-expanding set. The refresh spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void reloadPlaylist() {

        Intent intent =
                new Intent(
                        "com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Radio264541_PlaylistManager.class);

        // Path, source, shuffle mode from getPlaylistMode, repeat OFF and the class name as id,
        // matching the list onCreate builds for the non-expandable case.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264541/radio_playlist_1041433_437239_264541";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander is stored before the intent is sent, so the manager finds it when it
        // handles EXPAND.
        Radio264541_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264541_track_files);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264541_track_titles);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264541_track_descriptions);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264541_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILE);
        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows progress now, or marks it for onCreateOptionsMenu when the menu item does not
        // exist yet.
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only given the new
     * list. Then it scrolls to the saved row and runs the one-shot autoplay with the same rule as
     * onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264541));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;

        SharedPreferences preferences;

        // Saved by savePlaybackState under "listIndex"; 0 when nothing was saved, so the list
        // starts at the top.
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", listIndex);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs both a playlist and a service; without the service the flags stay set for
        // onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }

    }

    /**
     * The saved preference wins; otherwise this screen's list, then the service, then SEQUENTIAL
     * decides. valueOf throws IllegalArgumentException for a stored string that is not a constant
     * name, but setPlaylistMode stores only mode.name().
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the first fully visible row to the activity's own preferences, plus the list's player
     * state name and current index when a playlist exists. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {

        int listIndex = 0;

        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and becomes 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences;

            // Save scroll position
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when both the service and a playlist exist and isSamePlaylist accepts the
     * service's list; most controls and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6.0, API 23, writing system settings needs a permission granted on the
        // settings screen; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showRefreshAction() {

        // The flag stays true only when the menu item is missing, so onCreateOptionsMenu can
        // expand it later.
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {

        // Clears any deferred request as well, so a menu created later does not start the spinner.
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Does nothing unless the service is on this screen's list. With a track it sets the title
     * when none is cached, the time and a restarted progress tick; without one the time reads
     * "0:00". The buttons follow isPlaying either way.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    // Runs only while titleView is null; setTitleText then finds and caches the
                    // view, so later titles come from the NOW_PLAYING_TEXT broadcast.
                    String text = audioService.getNowPlayingText();
                    setTitleText(text);
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }

                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps a single tick chain when this method runs
                        // several times while playing.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name; the list itself is placed on the manager first
     * so the service can find it.
     */
    private void savePlaylist() {

        Intent intent =
                new Intent(
                        "com.dalroren.radio.al.alam.Radio264541.PlaylistManager.action.SAVE", null,
                        this,
                        Radio264541_PlaylistManager.class);

        intent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILE);

        Radio264541_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service list the new list is handed over directly. If the service list matches
        // the screen's playlist field, which both receivers have already set to the new list,
        // selection is skipped. Otherwise only a list that isSamePlaylist accepts is taken over;
        // any other service list returns here untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare() runs before the matches check on every pass that reaches it.
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index unless it is -1 or its item differs from the
                    // service's current item; then the current item is searched in the new list,
                    // first as an object, then by uri. Example: the service plays an item now at
                    // index 5 of the new list, so 5 is selected.
                    int selected = serviceList.getCurrentIndex();
                    if (selected == -1
                            || !AudioItem.areSame(serviceList.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            selected = newPlaylist.indexOf(serviceItem);
                            if (selected == -1) {
                                selected = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // An index that is not found, -1, is not valid, so the new list keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(selected)) {
                        newPlaylist.setCurrentIndex(selected);
                    }
                }

                // The service's playback state is copied onto the new list whenever a service list
                // existed and was not rejected above.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM_CAST;
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Send playing event to analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264541");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        AudioItem item;
        // An invalid position leaves the menu empty. Every entry uses its action as group id and
        // the row position as item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists; the sound and share entries
                // follow their flags either way.
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Same telephony rule as setRingtone, so the ringtone entry is hidden on devices that
            // could not use it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(AUDIO_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(AUDIO_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264541_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, the flow moves on to the storage permission step; otherwise the pending pair is
        // cleared.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        // super is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            Intent serviceIntent;

            // The control ids choose the action; prev and next act on the service only when it
            // plays this list, and otherwise just move the local selection.
            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Play always hands this screen's list to the service before starting it, so
                    // it can take over from another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM_CAST;

                    // Start the service
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this list is sent, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM_CAST);

                    startService(serviceIntent);

                    // Send playing event to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264541");
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    // Start the service
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    // Start the service
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {

                // When the service is on another list, only the local selection moves back and the
                // rows are redrawn; no playback starts.
                boolean isActivePlaylist = isPlayingThisPlaylist();
                if (isActivePlaylist) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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

                boolean isActivePlaylist = isPlayingThisPlaylist();

                if (isActivePlaylist) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Advances the local selection as a manual step and redraws, without involving
                    // the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE using the mode getPlaylistMode
                // returns, and the toast names the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // A missing playlist or repeat mode counts as OFF, so the first tap then gives
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateItemContextMenu; -1 marks items from
        // other menus, which go to super.
        int index = item.getItemId();
        AudioItem contextItem = null;

        Intent shareIntent;
        Intent serviceIntent;
        String subject;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Each known group is handled here and reported as handled, even when a feature flag stops
        // the action; other groups go to super.
        switch (item.getGroupId()) {
            case AUDIO_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    contextItem = playlist.getItem(index);

                    if (contextItem != null) {
                        contextItem.type.isLiveStream();
                        // currentItem must be set before showDialog because onPrepareDialog reads
                        // it to choose and start the loader.
                        currentItem = contextItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case AUDIO_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Writable settings go straight to the storage permission step; otherwise the
                    // write-settings screen comes first and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_RINGTONE, index);
                    }
                }

                break;

            case AUDIO_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_NOTIFICATION, index);
                    }
                }
                break;

            case AUDIO_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(AUDIO_SET_ALARM, index);
                    }
                }
                break;

            case AUDIO_SHARE:
                if (shareEnabled) {

                    shareIntent = null;
                    if (playlist != null) {
                        contextItem = playlist.getItem(index);
                        if (contextItem != null) {
                            // The share text comes from describeItem, with the station name as
                            // fallback when it is empty.
                            subject = describeItem(contextItem);

                            // The fallback uses the station name found for channelId.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, StationNames.getName(this, channelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case CONTEXT_MENU_CACHE_AND_PLAY:
                if (playlist != null) {

                    contextItem = playlist.getItem(index);
                    // Only a downloadable, non-live item qualifies; other rows do nothing here.
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        String title;
                        Intent intent;
                        PendingIntent savedFileIntent;

                        // Each PendingIntent gets its own code from RequestCodes.next(); this one
                        // is for the play intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        title = contextItem.title;

                        // Create savedFileIntent, the intent we are going to send to
                        // the service through AUTOPLAY_INTENT, telling it to play the downloaded audio.

                        intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The play intent carries everything the service needs to play the file
                        // once cached: the index, player type, playlist id, manager prefix, title
                        // when present and a PendingIntent that reloads the saved playlist.
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM_CAST);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264541_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        // The load intent targets the same AUDIO_PLAYLIST_FILE that savePlaylist
                        // writes.
                        Intent playlistLoadIntent = Radio264541_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistLoadIntent, 0));

                        // This PendingIntent is what the cache service is given to fire when the
                        // download completes, either directly or as AUTOPLAY_INTENT below.
                        savedFileIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (savedFileIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request travels as a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(contextItem.uri, false, true, savedFileIntent);
                            } else {
                                intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", savedFileIntent);
                                startService(intent);
                            }

                            // Send playing event to analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264541");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case CONTEXT_MENU_QUEUE_FOR_CACHE:
                if (playlist != null) {

                    contextItem = playlist.getItem(index);

                    // Same item filter as cache-and-play, but the download is only queued and
                    // nothing plays afterwards.
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        // Use the cache service if available
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(contextItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_CANCEL_CACHE_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    contextItem = playlist.getItem(index);
                    if (contextItem != null) {
                        audioCacheService.cancelDownload(contextItem.uri);
                    }
                }

                break;

            case CONTEXT_MENU_DELETE_CACHED_FILE:

                if (playlist != null) {
                    contextItem = playlist.getItem(index);
                    if (contextItem != null) {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(contextItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", contextItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_PLAY_OR_PAUSE:
            case CONTEXT_MENU_CANCEL_AUTOPLAY:

                // Both groups simply play the row, as a tap on it would.
                playTrack(index);

                // Send playing event to analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264541");
                break;

            case CONTEXT_MENU_PAUSE:

                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveItem) {

                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                        audioService.setAutoPlay(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveItem) {

                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                        audioService.setAutoPlay(false);

                        // Start the service
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }

                break;

            case CONTEXT_MENU_REMOVE_FROM_CACHE:

                boolean updated = false;

                if (audioService != null && playlist != null) {

                    // For the current track, playback stops before its cache progress resets;
                    // another row just has its progress reset when the cache service is bound.
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveItem) {
                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    // Rows are redrawn only if some change was made; without a cache service an
                    // inactive row is left as it was.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Builds the screen: inflates the controls, wires the buttons, restores bundle state, sets the
     * autoplay flags, and then either starts an async playlist load or builds the list at once.
     * When the manager is already busy, only the flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264541_activity_title);

        // The controls must be inflated before the play, pause and stop buttons are looked up
        // below.
        ViewStub radioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (radioControlsStub != null) {
            radioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            radioControlsStub.setInflatedId(ViewStub.NO_ID);
            View view = radioControlsStub.inflate();

            if (view == null) {
                radioControlsStub.setVisibility(View.GONE);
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

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the contents do not change the view's
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals shadow the fields of the same names; below they only decide whether the
        // saved playlist is loaded with no age limit.
        boolean retainedInstance = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {

            // Get flag to restore track information on configuration changed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Copied to the field so onPrepareDialog refills the information dialog that the
            // activity restores.
            this.showingTrackInfo = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track-info fetch was in progress when the activity was torn
            // down.
            currentItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (currentItem != null) {
                retainedInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when no scroll was saved, which is the case whenever the dialog was not open.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, before the service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // These three restored flags keep the refresh menu item and the spinner consistent
            // with the previous instance.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is used only on a fresh launch, so a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: a normal launch gives true; a launch from a notification, or any recreation
        // with a bundle, gives false.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // Has the playlist manager not been set up yet?
        if (!Radio264541_PlaylistManager.isLoadingOrExpanding(this)) {

            // The manager is idle, so this instance decides how the playlist is built.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio264541_track_types,
                            R.array.Radio264541_track_files);

            if (playlistExpandable) {
                // Resource contains an expandable playlist
                needRefreshAction = true;

                // 0 is passed while a track-info dialog is being restored; otherwise the one-day
                // limit applies.
                loadPlaylist(showingTrackInfo || retainedInstance ? 0L : PLAYLIST_EXPIRATION_MILLISECS);

            } else // Build the playlist straight from the resources
            {
                // Built at once from the resource arrays with the same path, source, modes and id
                // that reloadPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264541/radio_playlist_1041433_437239_264541";
                expander = expander.fromResources(this,
                        R.array.Radio264541_track_files,
                        R.array.Radio264541_track_titles,
                        R.array.Radio264541_track_descriptions,
                        R.array.Radio264541_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // refreshList then shows it and may autoplay, if the service has already
                // connected.
                playlist = expander.build();

                refreshList();
            }
        } else {

            // Is this the first startup?
            if (savedInstanceState == null) {

                // On a first start the flags are computed from the resources; after a recreation
                // they came from the bundle above.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio264541_track_types,
                                R.array.Radio264541_track_files);
            }

            // If there is an async load or expand operation in progress, show the UI
            if (Radio264541_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow the hardware volume controls to control stream music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation of the default display at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-based colour, since no swatch is known yet.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs: onCreateDialog runs the first time an id is shown after removal, and
        // onPrepareDialog runs before every showing.
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        String progressMessage = "";

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        // Cancelling with a loader running stops it and forgets
                                        // the item, so onSaveInstanceState no longer saves a
                                        // pending fetch and a rotation will not restart it.
                                        if (loadTask != null) {
                                            loadTask.cancel(true);
                                            loadTask = null;
                                            currentItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                });
                dialog = progressDialog;

                break;

            case DIALOG_TRACK_INFORMATION:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // the description's scroll offset.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear the flag, so a later rotation
                                        // does not refill the closed dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
        }

        // Unknown ids go to super.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int menuId = R.menu.radio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        MenuItem shareItem;

        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (showShareAction) {

            shareItem = menu.findItem(R.id.share);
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

        // Find refresh menu item and save it if possible
        if (needRefreshAction) {
            // The refresh item is kept only for expandable lists, and a spinner requested before
            // the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start refresh if it was started earlier
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // Without refresh support the item is removed and the reference dropped, so show and
            // hide do nothing.
            menu.removeItem(R.id.refresh);
        }

        // Finally, let superclass create the options menu.

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The loader is cancelled so it does not outlive the activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        currentItem = null;
        // Dropped here; onStop has already unbound the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Items that set handled are fully handled here; the shuffle items and default leave it
        // false, so super sees them too.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save current playlist state

                savePlaybackState();

                // The playback state and scroll position are saved first, then the list is rebuilt
                // from the resources.
                reloadPlaylist();

                // Send refresh event to analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264541");

                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode;
                // The shuffle items set the mode without a toast and without marking the item
                // handled.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // super.
                Playlist.RepeatMode repeatMode = null;
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.share:
                handled = true;
                String shareText;
                // Share text prefers the service's now-playing text, then the local current item
                // through describeItem, and falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    shareText = "";

                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        // For a remote item the uri is appended, after a space when text is
                        // already present.
                        if (playingItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += playingItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the local list has a selection.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    shareText = describeItem(playlistItem);
                } else {
                    shareText = "";
                }

                // Any empty result falls back to the station name for channelId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, channelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;

            default:
                break;
        }

        // Unhandled items return whatever super decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the screen pauses.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // The information dialog is filled only while showingTrackInfo is set and its view
                // exists. Each section whose text is null or empty hides its heading, divider line
                // and text, and a present one shows all three.
                if (showingTrackInfo && infoView != null) {
                    String text;
                    View heading, line;
                    TextView textView;

                    // Title
                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    // An empty title falls back to the track_has_no_title string rather than
                    // hiding the row.
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    // The artist, album, year, stream status and description sections below repeat
                    // the same show-or-hide pattern.
                    heading = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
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
                    } else {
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

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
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
                    } else {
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

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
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
                    } else {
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

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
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
                            // Only the description section restores the saved scroll offset.
                            ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling before layout would have no content height to move
                                // within.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                finalScrollView.scrollTo(0, infoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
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

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the loader for the item: a live stream with a new uri gets a
                // StreamInfoTask, a live stream whose uri equals lastBadHtml gets empty info at
                // once, an asset gets an AssetInfoTask and anything else a RemoteInfoTask. Each
                // loader reports back through fetchTrackInfo.
                final AudioItem itemToFetch = currentItem;

                if (itemToFetch != null) {
                    if (itemToFetch.type.isLiveStream()) {
                        // currentItem is set again so a rotation while loading can restart the
                        // fetch.
                        if (isNewHtml(itemToFetch.uri)) {
                            currentItem = itemToFetch;
                            Radio264541StreamInfoLoader listener = new Radio264541StreamInfoLoader(this, itemToFetch);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{itemToFetch.uri});
                        } else {
                            // No loader runs; the dialog shows the item's own data without stream
                            // details.
                            fetchTrackInfo(itemToFetch, StreamInfo.empty());
                        }
                    } else {
                        currentItem = itemToFetch;
                        Radio264541RemoteInfoLoader listener = new Radio264541RemoteInfoLoader(this, itemToFetch);
                        // Assets are read through a file descriptor; remote items are fetched by
                        // uri.
                        if (itemToFetch.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                String fileName = itemToFetch.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the loader and item are dropped
                                // and the dialog shows info without stream details, posted to
                                // handler like the other results.
                                e.printStackTrace();
                                loadTask = null;
                                currentItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    fetchTrackInfo(itemToFetch, StreamInfo.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            loadTask = remoteTask;
                            remoteTask.execute(new String[]{itemToFetch.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a post, so the
                    // removal runs after this preparation returns.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_SET_NOTIFICATION: {
                // An empty result array, as happens when the request is interrupted, counts as
                // denied, like an explicit denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case AUDIO_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared on every outcome, including codes forwarded to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here: EXPANDED triggers a fresh expansion and SAVED
        // a load of the stored file within the one-day limit; any other status leaves the list
        // alone.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus managerStatus = Radio264541_PlaylistManager.getStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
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
        // Marks a recreation for a configuration change; onPause resets the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending, so onCreate can tell a pending fetch
        // from none.
        if (currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
        }
        // Every key written here must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save flag for restore showing track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is saved only while the information dialog is showing;
                // otherwise onCreate reads the default 0.
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and expandability flags, so the next instance rebuilds the same menu and spinner
        // state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save title text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service - but only if needed
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;

            // A START action intent targets AudioService with this screen's player type.
            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM_CAST);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is registered, and onStop
        // unregisters it and sets it to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service is known and playing this list; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio264541_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it does not keep running while the screen is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, matching the registrations in onStart.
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
        blinkTimer.stop();
        // The progress tick may be queued on either view, so both are cleared.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        // Dropping the cached views makes the next refreshPlaybackUi reread the now-playing title
        // and look the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor) {

        // -1 means no light colour was extracted, so the controls keep their background.
        if (lightVibrantColor != -1) {
            toolbarSwatchColor = lightVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The dark vibrant colour becomes the tint, or the theme colour when it is -1.
        applyToolbarTheme(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors service broadcasts into the controls, but only while the service plays this
            // screen's list.
            String action = intent.getAction();

            // Broadcasts about any other list are dropped before the action is examined.
            boolean active = isPlayingThisPlaylist();

            if (!active) {
                // Ignore broadcasts from services playing a different playlist
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState constant name for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Playing:
                        // Playing refreshes the title, time and tick, shows pause, and ends any
                        // blink with the time forced visible.
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the seek bar and time to zero.
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();

                            setTitleText(text);
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Paused:
                        // Paused shows play and starts the blink timer.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    case Stopped:
                        // The seek bar is looked up here; until a Stopped broadcast finds it after
                        // a stop, the progress paths update only the time text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's state is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position goes to the seek bar when present and always to the time text.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    setTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);

                    setTimeText(text);
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text while the service is stopped is
                // blanked when the current title is not no_track, so a stopped player shows an
                // empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTitleText(nowPlaying);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves it as it was.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Installs playlists the manager finishes loading or expanding, reloads from the
            // resources when loading fails, and hides the spinner when an expansion ends or fails.
            final String action = intent.getAction();
            boolean needToPlay;

            if ("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so the old list is compared. Example: a
                // service with no list, or playing the old list, gives true; a service playing
                // another list gives false.
                needToPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The old list's repeat mode is carried over, and shuffle comes from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist;

                // The manager keeps the list it loaded as its current playlist.
                newPlaylist = Radio264541_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist =
                            newPlaylist;

                    // A loaded list keeps the current repeat mode. Shuffle comes from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Matches the service's selection to the new list before the screen shows it.
                    syncServicePlaylist(playlist);

                    // Redraws the rows and may run the pending autoplay.
                    refreshList();

                    // The loaded list, with its modes applied, is written back to the playlist
                    // file.
                    savePlaylist();

                    // Hand the new list to the service if it was idle or playing the old list
                    if (needToPlay) {
                        // Hands the new list over even when syncServicePlaylist has already done
                        // so, and sets the player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                    }

                    // Refreshes the controls and restarts the blink when the service is paused on
                    // this list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist could not be loaded. Reload from source list
                reloadPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except that the list is not saved here and no
                // playback refresh follows.
                needToPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264541_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Hand the new list to the service if it was idle or playing the old list
                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM_CAST;
                    }
                }

                // Expansion has ended, so the spinner is hidden whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusStatus = PlaylistStatus.valueOf(status);

                    switch (statusStatus) {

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with files on disk and with the service's
     * playback, returning Boolean true when anything changed so onPostExecute can redraw. Every
     * step reads through the radio field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264541 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {

            // Without both a playlist and a cache service nothing is checked and FALSE is
            // returned.
            if (radio.playlist != null && radio.audioCacheService != null) {

                // fileExists below requires allowPlaying, so when NetworkState.isWifi() returns
                // false every cached entry is unmarked and every DOWNLOADED one is reset to NONE.
                boolean allowPlaying = NetworkState.isWifi();
                boolean allowDownloading = NetworkState.isDownloadAllowed();

                boolean changed = false;

                if (radio.audioService != null) {
                    // syncing is true only when the service plays this list; otherwise currentItem
                    // is AudioItem.empty(), which the comparison below works against.
                    boolean syncing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = syncing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();

                    AudioItem item;
                    String file;
                    CacheItem cacheItem;
                    CacheItem.CacheState status;
                    boolean fileExists;
                    boolean same;

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            file = item.uri;

                            // same marks the row the service is currently on.
                            same = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(file)) {
                                cacheItem = radio.audioCacheService.getItem(file);

                                // Check cached status
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing is unmarked; a
                                    // DOWNLOADED entry is marked cached when its file exists and
                                    // reset to NONE otherwise. Both outcomes of the second case
                                    // count as a change.
                                    fileExists = allowPlaying && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        radio.audioCacheService.markCached(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = allowPlaying && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        radio.audioCacheService.markCached(file, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Queued items are queued again when downloading is allowed; rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // track become STOPPED.
                                status = cacheItem.state;

                                // If downloading is allowed, download queued items
                                if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!syncing || !same) {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips it without counting a change.
                            if (syncing && same) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {

                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {

                                        radio.audioCacheService.setItemStatus(file,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {

                                    radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Just make sure the service's cache is in sync with the file system
                    int trackCount = radio.playlist.size();
                    // With no service, only file checks run; rows needing no update skip the
                    // change flag through continue.
                    AudioItem item;
                    String file;
                    boolean fileExists;
                    CacheItem cacheItem;

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            file = item.uri;

                            if (radio.audioCacheService.isAvailable(file)) {
                                cacheItem = radio.audioCacheService.getItem(file);

                                // Check cached status
                                if (cacheItem.cached) {
                                    fileExists = allowPlaying && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        radio.audioCacheService.markCached(file, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = allowPlaying && radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        radio.audioCacheService.markCached(file, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }

                // Both returns hand back a non-null Boolean, so the unboxing in onPostExecute
                // cannot meet null.
                return new Boolean(changed);

            } else if (radio.playlist != null) {
                AudioCacheService tempCacheService = radio.audioCacheService;
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object resultObject) {

            Boolean result = (Boolean) resultObject;

            // A cancelled task never redraws; otherwise the rows are redrawn only when a change
            // was reported and the list view exists.
            if (!isCancelled()) {
                if (result && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
