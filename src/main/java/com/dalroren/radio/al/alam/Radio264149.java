/*
 * Shows this module's radio stations in a list and plays them through a bound AudioService,
 * keeping the buttons, elapsed time and title line in step with it. Playlists come from
 * Radio264149_PlaylistManager: onCreate asks it to load a saved JSON list or builds one in place,
 * and its local broadcast replies reach PlaylistManagerReceiver, which installs the new list,
 * syncs the service and refreshes the adapter. AudioServiceReceiver applies player broadcasts only
 * while the service holds this list. Context menus add track info, sound setting behind permission
 * steps, sharing and cache actions. onStart binds and registers receivers; onStop undoes both and
 * saves.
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
import android.graphics.Color;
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

/*
 * Activity showing the list of radio streams of this module,
 * with play, pause and stop controls.
 */
public class Radio264149 extends AndromoActivity
     implements View.OnClickListener, AudioListAdapter.ItemClickListener,
     AudioListAdapter.ContextMenuListener {

    /**
     * Bundle keys for the instance state: onSaveInstanceState writes each of them and onCreate
     * reads them back, so changing a value here changes both sides together.
     * GETTING_TRACK_INFO_KEY holds the pending AudioItem as a parcelable rather than a flag;
     * finding one on restore counts as a track info request in progress.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String REFRESH_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Intent extra naming a track index to start on a fresh launch; onCreate reads it only when
     * there is no saved state, and -1, the default, means no explicit track.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences(MODE_PRIVATE), which holds the list scroll position and the saved player
     * state.
     */
    private static final String AUDIO_PREFERENCES =
            "com.dalroren.radio.al.alam.AudioActivity";

    /**
     * Preference key for the first fully visible row, written by savePlaylistState and used by
     * refreshPlaylistView to scroll back to it; a missing value scrolls to row 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Plain-text MIME type used by both the context menu share and the toolbar share intent.
     */
    private static final String SHARE_INTENT_TYPE = "text/plain";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The
     * progress dialog starts the info fetch when it is prepared, and the fetch result removes it
     * and shows TRACK_INFO_DIALOG in its place.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups, also used as permission request codes.
    private static final int MENU_ID_RINGTONE = 1;
    /**
     * The three sound groups are also handed to requestPermissions and matched again in
     * onRequestPermissionsResult, so they must stay distinct from each other and from the other
     * group values that onContextItemSelected handles (6 and 11 to 19).
     */
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    /**
     * Sharing needs no permission, so this value serves only as a menu group.
     */
    private static final int MENU_ID_SHARE = 4;

    // Request code for the write settings screen.
    private static final int SET_DIRECTORY_PERMISSION = 50;

    private static boolean enabled = true;

    /**
     * Static, so one instance serves every activity of this class; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the controls bar, taken from the toolbar swatch unless the swatch is
     * white.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide when a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in audioConnection; it stays null until the first
     * connection and is cleared in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection together with cacheBound; isCached and CacheSyncTask need it to
     * resolve cache file paths. When it is null, the context menu cache actions start
     * AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it, and its loop checks for cancellation
     * before each item.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's text: reset to 0 for new results, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, filled by fillStreamInfo or the TrackInfoListener callback and
     * read by onPrepareDialog, which hides the section for any value that is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown so onPrepareDialog
     * can pick it up, cleared when a result or cancellation arrives, and saved as a parcelable in
     * the instance state.
     */
    AudioItem pendingItem;
    /**
     * Fetch in progress, if any; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask runningTask;
    /**
     * Uri of the last live stream whose status query returned StreamInfo.empty(); a later request
     * for the same uri skips the query and shows the empty info at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays allow the playlist to be expanded; it decides whether onCreate
     * loads through the manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 on a fresh launch that did not come from a notification. Whichever
     * of onServiceConnected and refreshPlaylistView first finds both the playlist and the service
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when state is retained for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show work in progress; null while the
     * menu does not exist or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists and restored from
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment a result is shown until the info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's copy when both are the same
     * list, or by the list a PlaylistManager broadcast delivers.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingTask;
    /**
     * Views looked up lazily on first use. onStop drops seekBar and trackTitleView, and playTrack
     * drops trackTitleView, so the lookup and syncPlayerState's title refresh happen again
     * afterwards.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * String resource for the station name in the fallback share text; -1 is passed to
     * StationNames.getName as it is.
     */
    int appNameRes = -1;

    // Request code and track saved while a permission is being requested.
    private int pendingRequestCode = -1;
    /**
     * -1 in both means nothing is pending; the paths that finish or abandon a sound request reset
     * the two together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type from PodcastPreferences, read again on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast, which changes the text of this one Toast instead of creating another
     * for each message.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls, replaced by applyThemeColors once the theme or the toolbar
     * swatch is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives; onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Flags to show what actions are available
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the toolbar share item stays in the menu as an always-shown action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Phase of the blink: false hides the time on the next tick, true shows it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AUTO_PLAY_TRACK extra; -1 when there is none or once it has been
     * consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connect it refreshes the controls, then makes the
     * service and the activity share one playlist before any autoplay request is acted on.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder; its serviceReference gives the running
            // service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so isPlayingPlaylist here compares with
            // whatever list the service already held.
            syncPlayerState();

            // Blink the time while paused.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure the service holds the same playlist as the activity.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Three cases: the service holds this same list (adopt its copy, which keeps
                    // its current track and state), a different non-empty list (leave both alone
                    // so that list keeps playing), or nothing (hand it this activity's list).
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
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
                // An explicit track from the launching intent wins over the default autoplay of
                // track 0. The early return keeps track 0 from starting right after it. As in
                // refreshPlaylistView, autoplay only starts when the service is stopped, or paused
                // on a different list.
                boolean isPlayingRadio = playlist.isSamePlaylist(audioService.getPlaylist());
                // isPlayingRadio is computed after the hand-over above, so a service that was just
                // given this list counts as playing it and autoplay starts only if it is stopped.
                // Example: the service is paused on another station's list and autoPlayTrack is 2,
                // so track 2 plays.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingRadio) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Cleared whether or not playback starts, so track 0 is tried at most once per
                // fresh launch.
                if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingRadio) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the cache data file and asks for
     * this module's cache file to be loaded; on disconnect it drops the bound flag and the pending
     * loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264149_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the time display on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time and flips blinkOn; the blink can stop in the
            // hidden phase, which is why stopBlinking makes the view visible again.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it updates the seek bar when present and the
     * time, then reposts itself on the same view. Once playback stops it is not reposted, and
     * onStop removes it from both views. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /*
     * Builds the share text for a track: title, details in parentheses,
     * and the address when the item has one.
     */
    private String describeTrack(AudioItem item) {
        // Details come from whichever of artist, album and year are non-empty, joined by ", "
        // inside parentheses. Examples: artist A, album B, year 1999 gives "Song (A, B, 1999)";
        // album B and year 1999 give "Song (B, 1999)"; year alone gives "Song (1999)"; none of
        // them leaves "Song".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri appended after a space, as in "Song (A) <uri>"; an
                // item with no title falls back to its uri alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text goes into the listening_to format, so a null item, or one with neither title
        // nor uri, still yields the format with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so a later callback can finish it. With WRITE_EXTERNAL_STORAGE already
     * granted it sets the sound at once; otherwise it asks for the permission, through an
     * explanation dialog when Android suggests one, and returns, leaving
     * onRequestPermissionsResult to finish under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionRequired =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
        if (permissionRequired) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time; it still holds
                                        // the code stored when the dialog opened.
                                        ActivityCompat.requestPermissions(
                                                Radio264149.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Any button other than OK, including Cancel, abandons the
                                    // request.
                                    default:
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
            } else {
                ActivityCompat.requestPermissions(
                        Radio264149.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Permission granted: map the menu group to its RingtoneManager type. Other codes set
        // nothing, yet the pending values are still cleared below.
        switch (requestCode) {
            case MENU_ID_RINGTONE:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_ID_NOTIFICATION_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ID_ALARM_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Sends a LOAD request with the playlist file name and the maximum accepted age in
        // milliseconds; PlaylistManagerReceiver listens for the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED replies.
        Intent refreshIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264149.PlaylistManager.action.LOAD",
                null, this, Radio264149_PlaylistManager.class);
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264149_playlist.json");
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(refreshIntent);
    }

    /**
     * Called from the stream info callback. It clears the fetch state at once, then posts the
     * dialog work to the handler: remove the progress dialog, fill the fields, reset the scroll,
     * mark the info as showing and show TRACK_INFO_DIALOG.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        runningTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both playlist objects, since the service may hold its own copy, and
     * stores its name under PLAYLIST_MODE, which getPlayOrder reads first. commit writes
     * synchronously. The toast appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Fills the track info fields from the stream status.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo result) {
        // A null result or the StreamInfo.empty() instance, compared by identity, gives the item
        // title with no status section. Otherwise the title gains two line separators and the song
        // when the song title is non-empty, e.g. "Station", a blank line, "Tune". Artist, album
        // and year are cleared so their sections hide.
        String statusMessage;
        if (result != null && result != StreamInfo.empty()) {
            String lineFeed = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineFeed + lineFeed + result.getSongTitle() : item.title;
            // Online when status is non-zero; the listeners line carries both the current and
            // unique counts, followed by peak, maximum and bitrate on separate lines.
            statusMessage = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineFeed)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(lineFeed)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineFeed)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineFeed)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            statusMessage = "";
        }
        trackInfoShoutcast = statusMessage;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause when playing is true and the service holds
     * this list, play otherwise. Views are looked up on first use, and a missing view is skipped.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists; a null or
     * empty name gives false.
     */
    private boolean isCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri, so such a live stream shows empty info without a query; true for any
     * other uri except the one that failed last.
     */
    private boolean differsFromLastHtml(String value) {
        return value != null && !value.equals(lastBadHtml);
    }

    /**
     * Reached on Android M and later when system settings cannot be written. OK opens the system
     * write-settings screen for this package; the result comes to onActivityResult with
     * SET_DIRECTORY_PERMISSION, which checks again and resumes with the stored request and track.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, SET_DIRECTORY_PERMISSION);
                                break;

                            default:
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

    /*
     * Hands the new playlist to the service, keeping the service's
     * current track when it is the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist, and a service holding no
        // list simply receives the new one. At both call sites the field playlist already refers
        // to newPlaylist, so the matches test compares the service's list with the new list
        // itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the lists do not match, a service list that is not the same playlist leaves
                // the service untouched. For the same playlist, the service's current index is
                // kept if it still points at the playing item; otherwise the playing item is
                // looked up in the new list, first as an item and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages show nothing.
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

    /**
     * Called with white from onCreate to mean the toolbar theme's primary colour; if no toolbar
     * theme is set, primaryColor keeps its previous value. The accent lands in secondaryColor,
     * while the controls below are tinted with primaryColor. These local view lookups do not fill
     * the cached view fields.
     */
    private void applyThemeColors(int toolbar) {
        if (toolbar == Color.WHITE) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbar = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = toolbar;
            }
        } else {
            primaryColor = toolbar;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(
                    primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a device with phone service, each failure with its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type;
     * SetRingtoneReceiver listens for its result broadcasts.
     */
    private void setItemAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; without one the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the track current in this activity's list first, then acts only when the adapter has
     * an item at that index and the service is known. It hands the list to the service and sends
     * the play action with the index as an extra.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes syncPlayerState set the title from the service
            // again.
            trackTitleView = null;
            // When not yet bound, binding leads to onServiceConnected, which calls syncPlayerState
            // itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. setItemAsSound, the one caller, passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * Reads the resource lists and uses them to create the general playlist.
     */
    private void expandPlaylist() {
        // Rebuilds the list from the resource arrays through the manager. The expander's result
        // becomes the manager's current playlist before the EXPAND request, which carries the four
        // array ids, the file name and a request to save afterwards. Progress shows on the refresh
        // action until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent refreshIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264149.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio264149_PlaylistManager.class);

        // Same settings as the list onCreate builds in place: play order from getPlayOrder, repeat
        // off, and the activity's class name as id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264149/radio_playlist_1041433_437239_264149";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264149_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264149_track_files);
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264149_track_titles);
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264149_track_descriptions);
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264149_track_types);
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264149_playlist.json");
        refreshIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);
        showRefreshAction();
    }

    /*
     * Puts the playlist into the list adapter and starts a pending
     * automatic playback.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the recycler view. The first call creates the
        // adapter with this activity as its three listeners; later calls swap the playlist into
        // it. It then scrolls to the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio264149);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both the playlist and the service; while the service is not bound, the
        // flags stay set for onServiceConnected. An explicit autoPlayTrack wins over track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingRadio = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingRadio) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingRadio = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingRadio) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the activity's list, then the service,
     * then SEQUENTIAL. Enum.valueOf throws for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        SharedPreferences prefs = getAudioPreferences();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playOrder = savedOrder != null
                ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, when a playlist
     * exists, its player state name and current index, in the activity's private preferences.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putInt(LIST_INDEX_KEY, listIndex);
        if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
        }
        ed.commit();
    }

    /**
     * True when the service holds a list that isSamePlaylist reports as this activity's; the
     * receivers and the previous and next buttons use it to tell this list's playback from
     * another.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the time again in case the blink stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions grant write-settings at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE alone reports
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or remembers the request in progressWhenReady until
     * onCreateOptionsMenu creates the item.
     */
    private void showRefreshAction() {
        boolean waiting;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        } else {
            // The menu item is not created yet; show it when it is.
            waiting = true;
        }
        progressWhenReady = waiting;
    }

    /**
     * Puts the bar and the time back at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also drops a deferred request, so a menu created later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs only while the service holds this list. The title is set only when no title view is
     * cached, so callers drop trackTitleView to force a refresh. While playing, a pending
     * progressRunnable is removed from the time view before reposting, so that view does not run
     * two polling loops.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /*
     * Saves the current playlist so it will be there when you
     * next launch the activity or restart the device.
     */
    private void savePlaylist() {
        // Writes the activity's list to Radio264149_playlist.json through the manager's SAVE
        // action; the PLAYLIST_SAVED reply needs no handling.
        Intent saveIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264149.PlaylistManager.action.SAVE",
                null, this, Radio264149_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264149_playlist.json");
        // Get the data into the manager's copy before sending the intent to save it.
        Radio264149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264149");
    }

    /**
     * The menu item id carries the list index and the group id the action, which
     * onContextItemSelected reads back. Group 6 is the track info entry and appears only for a
     * non-null item; the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_ID_RINGTONE, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ID_NOTIFICATION_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ID_ALARM_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_ID_SHARE, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264149_activity_title);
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, it continues through setSoundWithPermission, which may still ask for storage
     * permission; otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                         Intent data) {
        if (requestCode == SET_DIRECTORY_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts its current track, or index 0 without a
     * playlist. Pause and stop forward to the service. Previous and next go through the service
     * when it holds this list; otherwise they move this list's selection and redraw. Shuffle
     * toggles the mode from getPlayOrder.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264149");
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // ONE_TRACK; taps then cycle ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every group handled in the switch returns true, even when it breaks out because its entry
     * was disabled or its item was missing; an item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_ID_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is sent to the system screen first;
                    // with it, storage permission is checked next.
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ID_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(MENU_ID_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_ID_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ID_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(MENU_ID_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_ID_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ID_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(MENU_ID_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case MENU_ID_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlayingText = describeTrack(selectedItem);
                            // describeTrack wraps its text in listening_to, so this fallback to
                            // the station name applies only when that formatted text comes out
                            // empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                StationNames.getName(Radio264149.this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(SHARE_INTENT_TYPE);
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds the PendingIntent handed to the cache service as the autoplay intent: the
            // AudioService PLAY action with index, player type, playlist id, manager prefix, title
            // and a second PendingIntent that reloads this playlist file. Each PendingIntent takes
            // a fresh code from RequestCodes.next(), since PendingIntents differing only in extras
            // would otherwise match the same one.
            case 11: {
                // Download and play when ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264149_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264149_PlaylistManager.createLoadIntent(
                                this, "Radio264149_playlist.json");
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service receives the download directly; otherwise a
                        // DOWNLOAD intent with the uri, autoplay true and the PendingIntent starts
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264149");
                        return true;
                    }
                }
                break;
            }
            // Same choice between the bound cache service and a DOWNLOAD intent, here with
            // autoplay false.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group breaks out.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264149");
                return true;
            // Pause and stop apply only when the item is the current track of the list the service
            // is playing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Stops playback when the item is the current one in the service's list, then resets
            // its cached progress to 0; another item has only its progress reset, which needs the
            // bound cache service. The list is redrawn to show the change.
            case 18: {
                // Remove from cache
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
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

    /*
     * Sets up the layout, restores the saved state and loads
     * or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // recycler is set up before any playlist can reach refreshPlaylistView, and the saved
        // state is restored before the playlist choice, which reads showingTrackInfo and the
        // restored flags.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264149_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout's root keeps the id it already has.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending; in either case a playlist load started below accepts any age.
            gettingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Recreation ignores the extra, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from the saved file (the receiver
        // expands one when none is found), and a fixed list is built from the resource arrays
        // right here and shown at once. When it is busy, restored flags stand, or on a fresh
        // launch are recomputed, and a running expansion shows progress.
        if (!Radio264149_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264149_track_types,
                    R.array.Radio264149_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a playlist up to one day old, or any age while track info is shown.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264149/radio_playlist_1041433_437239_264149";
                Playlist.PlaylistExpander expanded = expander.fromResources(this,
                        R.array.Radio264149_track_files,
                        R.array.Radio264149_track_titles,
                        R.array.Radio264149_track_descriptions,
                        R.array.Radio264149_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getPlayOrder();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264149_track_types, R.array.Radio264149_track_files);
            }
            if (Radio264149_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys need to control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White makes applyThemeColors take the toolbar theme's primary colour.
        applyThemeColors(Color.WHITE);
    }

    /**
     * The info dialog inflates a new trackInfoView each time it is created. The progress dialog's
     * cancel stops a running fetch and removes the dialog, so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes an always-shown action with the share icon, or is removed. The
     * refresh item is kept only for expandable lists, and a progress request made before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content ad after the superclass has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding. Repeat items need a playlist, otherwise
     * they fall to the superclass. Share prefers the service's now-playing text, unless it is the
     * no_track text, plus the uri of a remote current item, then the current list item, then the
     * station name. The shuffle items change the mode but still pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264149");
                handled = true;
                break;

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
                // Share what is playing, else the current track of the list.
                String postText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String txt = audioService.getNowPlayingText();
                    if (txt != null && txt.length() > 0 &&
                        ! txt.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, txt);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (postText.length() > 0) {
                            postText += " ";
                        }
                        postText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    postText = describeTrack(playlist.getCurrentItem());
                }
                if (postText.length() == 0) {
                    postText =
                            getString(R.string.listening_to,
                                    StationNames.getName(Radio264149.this, appNameRes));
                }
                Intent intentPost = new Intent(Intent.ACTION_SEND);
                intentPost.setType(SHARE_INTENT_TYPE);
                intentPost.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(intentPost);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (! handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For the info dialog it fills the title, or track_has_no_title, and shows each of the artist,
     * album, year, status and description sections with its heading and line only when its text is
     * non-empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position saved with the instance state.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the view has taken the new
                            // text; the restore happens only when there is a description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams are queried by StreamInfoTask unless their uri failed last time. Other
            // items use AssetInfoTask for files packaged in the assets, opened under the playlist
            // folder when one is set, and RemoteInfoTask otherwise. A null pendingItem shows an
            // error toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        // Live streams are queried for their status.
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public void onError(String url, int code) {
                                // onStreamInfo follows with StreamInfo.empty()
                            }

                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                if (result == StreamInfo.empty()) {
                                    // Remembers the failing uri so the next request for it shows
                                    // empty info without querying.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        runningTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The same address failed before, do not query it again.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and remote tasks. It posts to the handler: remove the
                // progress dialog, use the tag title or else the item title, the tag album, artist
                // and year (empty without info), no status, the item description and scroll 0,
                // then show the dialog.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        runningTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                            ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    // The file is packaged in the app's assets.
                    AssetInfoTask task = new AssetInfoTask(callback);
                    runningTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null or
                        // empty folder uses the file name alone.
                        String filenameWithPath = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filenameWithPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        runningTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = "";
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                runningTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Radio264149.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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
     * A grant finishes the stored request with the matching sound type; a denial or an empty
     * result does nothing more. The pending request is cleared for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                     String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ID_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ID_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Reloads or expands the playlist when the activity returns.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed here. An EXPANDED status expands again and SAVED
        // reloads the file with a limit of 86400000 ms (24 × 60 × 60 × 1000, one day); other
        // statuses leave the list alone.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264149_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the info dialog is showing;
     * otherwise no key is written and onCreate falls back to 0. The pending item is saved only
     * while a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(REFRESH_ACTION_READY_KEY, progressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Connect to service and bind receivers when activity becomes visible.
     */
    @Override
    protected void onStart() {
        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed.
        // The receivers go to the LocalBroadcastManager, so they hear broadcasts from inside this
        // app. syncPlayerState does nothing while audioService is still null.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    /*
     * Saves an expandable playlist, unbinds from the service and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache task,
        // unbinds and unregisters, stops the blink and the polling, and drops cached views so the
        // next start looks them up again. Hiding the refresh action also clears a deferred
        // progress request.
        super.onStop();

        if (playlistExpandable && !Radio264149_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        stopBlinking();
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A white swatch leaves the controls background unchanged. The controls are then tinted with
     * the swatch's text colour rather than its primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the recycler, the controls stub and the ad container that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; it sorts
     * the action into success or error and changes no views.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success =
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = !success &&
                    "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
        }
    }

    /*
     * Receives notifications from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the delivered list with the current repeat mode and
         * getPlayOrder's shuffle mode, sync the service and refresh the list; NOT_LOADED starts an
         * expansion; an ERROR with ERROR_EXPANDING hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced, since it compares the service's list with
                // the old one: the service is updated when it has no list or holds the old one.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Radio264149_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A loaded list always starts with the repeat mode of the list it replaces (off
                    // if none) and the shuffle mode from getPlayOrder, whatever was stored in the
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back with its new modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls against the new list and resumes blinking for a
                    // paused player.
                    syncPlayerState();

                    // Blink the time while paused.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was found, so it gets created.
                expandPlaylist();

            } else if ("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // Same steps as LOADED, without a save, since the EXPAND request already asked for
                // one, and with the refresh progress hidden afterwards.
                Playlist expanded = Radio264149_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if ("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.dalroren.radio.al.alam.Radio264149.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /*
     * Receives notifications from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receives notifications from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores broadcasts unless the service holds this activity's list. State changes update
         * the title, buttons, seek bar and blinking and then redraw the list; position, title and
         * error broadcasts update the time and the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                int playerType = intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause early and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example: the player is stopped and the title reads
                // a station name, so a new non-empty text becomes "" and the title goes blank.
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    txt = "";
                }
                setTrackTitle(txt);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Brings the cache states of the playlist items in line with
     * the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread over this activity's playlist. With the audio service known it
         * reconciles the cached flags with the files, requeues queued downloads when allowed,
         * marks PLAYING or STREAMING entries that are not current as STOPPED, and gives the
         * current item its live state; without the service it reconciles the cached flags alone.
         */
        Radio264149 activity = Radio264149.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // Both values are read once per pass: storageReady comes from
                // NetworkState.isWifi() and gates the cached-file checks, networkAvailable gates
                // requeuing.
                boolean storageReady = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // isCurrent compares each track with that.
                    AudioItem currentItem = isPlayingList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an entry marked cached whose file is gone becomes
                                // uncached; a DOWNLOADED entry becomes cached when its file
                                // exists, else its state returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);

                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Playing gives STREAMING or PLAYING, paused gives PAUSED, and a
                            // stopped current item is skipped without a state change.
                            if (isPlayingList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same cached-flag checks without the playback states; entries that need no
                    // change leave the changed flag alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled; after a cancel
         * AsyncTask calls onCancelled in place of this method.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
