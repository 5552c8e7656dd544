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
 * Control buttons report through onClick, list rows report taps through onItemClick and long
 * presses through onCreateItemContextMenu, so all user input on this screen ends up in this
 * activity.
 */
public class Radio265007 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it stays
     * apart from the codes 1 to 3 that the storage permission requests use.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * Milliseconds between progress refreshes: progressRunnable reposts itself with this delay,
     * and refreshPlaybackUi uses it for the first run.
     */
    private static final int PROGRESS_DELAY = 1000;

    /**
     * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the finished track
     * info dialog; the loading dialog below is shown first and removed before this one opens.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Sent to Radio265007_PlaylistManager by expandPlaylist. PlaylistManagerReceiver stops the
     * spinner that expandPlaylist starts when it sees PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private static final String ACTION_EXPAND = "com.dalroren.radio.al.alam.Radio265007.PlaylistManager.action.EXPAND";

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int stationId = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean isRetained;

    /**
     * The list this screen shows. When the bound service already holds the same playlist,
     * onServiceConnected swaps in the service's instance, so the screen and the service then share
     * one object and its current index.
     */
    private Playlist playlist;

    /**
     * True when the track list must be built by the playlist manager instead of directly from
     * resources. It selects loading over building in onCreate, gates the reload in onRestart and
     * the save in onStop, and is kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start, with -1
     * meaning none. It is consumed and reset to -1 by onServiceConnected or updatePlaylistView,
     * whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * True on a fresh launch that did not come from a notification. When no explicit track is
     * pending, it makes the first track play once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;

    private int toolbarColor;

    private boolean showShareAction = true;

    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it. The spinner methods test
     * for null because expansion can begin before the menu exists.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner start requested while refreshItem was still null, so onCreateOptionsMenu
     * can start it later; kept in the saved instance state.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Local broadcast hub for the three receivers, which are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These four flags gate the matching context menu entries, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean canShare = true;

    /**
     * Service instance taken from the binder. It is tested for null throughout, and onDestroy
     * clears it.
     */
    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. This keeps onStart from issuing a second bind while the first is
     * still pending. onStop resets both after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Bridges the bound AudioService into this screen. On connection it refreshes the controls,
     * resumes the pause blink, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and audioService may still be null
            // after this cast, which is why the checks below test it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before playlist reconciliation, and refreshPlaybackUi returns early unless this
            // screen's playlist is the one the service holds.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds a non-empty list that is the same playlist, the screen adopts
            // the service's instance and gives it to the adapter. If the service list is null or
            // empty, the screen's list goes to the service. A non-empty service list for another
            // playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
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
                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same list is not restarted, but
                // the pending fields are still cleared.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track wins over autoPlayPending; the return skips the second branch
                // after clearing both fields.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && (!isSame))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && (!isSame))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Colors for the control icons and text; both start equal and are recomputed by
     * applyToolbarTheme.
     */
    private int normalColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    private AudioCacheService cacheService;

    private TrackInfoLoader progressReporter;

    private boolean cacheBound;

    /**
     * Binding this connection yields the cache service, which is then given one file name through
     * selectFile and asked to load another through requestLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio265007_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // progressReporter is dropped on disconnect together with the bound flag.
            progressReporter = null;
        }
    };

    /**
     * Background cache pass; onStop cancels it and clears the reference.
     */
    private PlaylistCacheTask cacheTask;

    /* Blinks the time display while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text between visible and invisible, and textBlinkOn holds
            // the state for the next tick. The Preparing, Stopped and Playing branches of
            // AudioServiceReceiver set the text visible after stopping the timer, so it is not
            // left hidden there.
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the text.
     */
    private boolean textBlinkOn = false;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * the description scroll position.
     */
    private View trackInfoView;

    /**
     * These fields hold the contents of the track info dialog. The info callbacks write them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoTitle;

    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * Item whose track info is being fetched. It is saved as a parcelable, and a non-null value on
     * restore marks the info as pending in onCreate.
     */
    AudioItem pendingItem;

    /**
     * The running info task, kept so that cancelling the loading dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * True while the track info dialog should be shown. Its OK button or a cancel clears it, it is
     * saved across recreation, and onCreate uses it to pick a zero maximum age for the playlist
     * load.
     */
    boolean showingTrackInfo;

    /**
     * Set by StreamInfoTask's error callback for states -3 and -1, and compared by isNewHtml.
     * Declared volatile, and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string and saved across recreation.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each message updates and reshows the same toast instead of
     * creating a new one.
     */
    private Toast toast = null;

    /**
     * Ringtone request kept across permission dialogs and the system settings screen: code 1, 2 or
     * 3 for ringtone, notification or alarm, plus the track index below. A value of -1 in both
     * means no request.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Continuously update progress UI while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is nothing to read, and the runnable stops rescheduling.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentTime = audioService.getPosition();
                // A position of -1 shows "0:00". The runnable posts itself again only while the
                // service is playing, so after a pause or stop it waits until refreshPlaybackUi
                // posts it again.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on whichever view exists; onStop removes callbacks from both views,
                    // which covers either choice.
                    seekBar.postDelayed(this, PROGRESS_DELAY);
                }
            } else {
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, PROGRESS_DELAY);
                }
            }
        }
    };

    /**
     * Applies the shuffle mode to the screen's list and to the service's list, which may be the
     * same object. It then stores the mode name under PLAYLIST_MODE, which getShuffleMode reads
     * first, and commit writes it synchronously. A null or empty message skips the toast, as in
     * the options menu calls.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the screen's list
     * gets the field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when visible is true and
     * this playlist is the service's; for example, updatePlayPauseButtons(true) while another
     * playlist plays still shows play. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean playing = (visible && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null string counts. onPrepareDialog uses it to decide whether to query a live stream.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Saves the request first, because the answer may arrive later in onRequestPermissionsResult
     * or through the rationale dialog's listener. If storage permission is already granted, it
     * sets the sound at once, mapping 1, 2 and 3 to ringtone, notification and alarm, then clears
     * the pending values. An unknown code only clears them.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the saved pendingRequestCode, so onRequestPermissionsResult
                                // gets the same 1, 2 or 3 that was requested.
                                ActivityCompat.requestPermissions(Radio265007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than the positive one drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only PHONE_TYPE_NONE returns false; a missing TelephonyManager counts as a voice-capable
     * device.
     */
    private boolean hasVoicePhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone == null) {
            return true;
        }
        if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age.
     * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.action.LOAD", null, this, Radio265007_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265007_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields and opens the info dialog through the handler. It clears the
     * task references first, so a later cancel has no task to stop.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_LOADING_TRACK_INFO);
                String title;
                // The stream section is built only when info is present and is not the
                // StreamInfo.empty() value, compared by reference. With a song title, the heading
                // is the item title, two line separators and the song: item "News" and song
                // "Intro" give News, a blank line, then Intro. A non-zero status selects the
                // online text.
                if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                    String separator = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0) {
                        title = ((item.title + separator) + separator) + streamInfo.getSongTitle();
                    } else {
                        title = item.title;
                    }
                    String info = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    info = info + separator
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    trackInfoShoutcast = info;
                } else {
                    // Without stream info the dialog shows only the item title and description.
                    title = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoTitle = title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Private preferences file that holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order is the saved PLAYLIST_MODE name, then the screen's list, then the service,
     * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw. When
     * nothing is saved, a list whose shuffleMode is null returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Writes listIndex, which updatePlaylistView reads back to restore the scroll. When a playlist
     * exists, it also writes that list's player state name and current index. Called from onPause
     * and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            /* Save the list position so that it can be restored next time. */
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            /* No completely visible item. */
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* Hands the new playlist to the audio service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // If the service list matches the screen's old list, only the player state is
                // copied. A service list for a different playlist returns without handing anything
                // over. For the same playlist, when the service index is -1 or points past the
                // playing item, that item is looked up in the new list by item, then by uri; for
                // example, a playing uri at row 2 makes the new index 2.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, then the new list goes
                // to the service; if the service had no playlist, the list is handed over
                // directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes switch the buttons, blink
     * and time, position changes move the seek bar, and text changes update the title. Registered
     * in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* Ignore broadcasts while another playlist is playing. */
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so STATE_CHANGED must carry a
                // valid AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing a new track: the title takes the service's now-playing text, the
                    // time resets to 0:00 and the pause blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: the seek bar is looked up again because onStop cleared it. The
                    // title is blanked unless it shows the no_track text, so a title "Song A"
                    // becomes empty while the no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress runnable through refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time; the next Preparing, Stopped
                    // or Playing state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0 and shows 0:00.
                int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title does not already show no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do. */
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Syncs the time text, progress polling and buttons with the service, but only when this
     * playlist is the service's. The title is rewritten only when trackTitleView is null, which
     * playTrack and onStop arrange by clearing it. With no track loaded, the time shows 0:00.
     */
    private void refreshPlaybackUi() {
        if ((audioService == null) || (!isPlayingPlaylist())) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getPosition();
            String timeText;
            if (time != -1) {
                timeText = TimeFormatter.format(time);
            } else {
                timeText = "0:00";
            }
            setTimeText(timeText);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before reposting keeps repeated calls from stacking copies of the
                    // runnable on the time view.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, PROGRESS_DELAY);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Nothing to do. */
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
                /* Nothing to do. */
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from Radio265007_PlaylistManager. A loaded or expanded list replaces this
     * screen's list, with the current repeat and shuffle modes kept.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /* Update playlist information upon restore. */
                boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode carries over from the old list or defaults to OFF. Shuffle mode
                // comes from getShuffleMode, which reads the stored preference first.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist onDiskPlaylist = Radio265007_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null) {
                    playlist = onDiskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view update. The loaded list is then
                    // written back with savePlaylist, which also makes it the manager's current
                    // playlist. The direct hand-over below follows when the flag was set.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Blinking resumes when the service is paused on this list.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /* Update playlist information upon restore. */
                boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist onDiskPlaylist = Radio265007_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null) {
                    playlist = onDiskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as PLAYLIST_LOADED but without a savePlaylist call, since
                    // expandPlaylist asks the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();
            } else if ("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do. */
            } else if ("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant. Only an
                    // expansion error needs action here, because expansion is what started the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with the audio service's play state. The activity field must be set before
     * execute, since doInBackground reads everything through it. The Boolean result tells
     * onPostExecute whether the rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio265007 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listUpdated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // File presence is checked only when NetworkState.isDownloadAllowed() is true;
                // otherwise fileOnDisk stays false and the entry is handled as having no file.
                // Queued downloads start only on Wi-Fi.
                boolean isOnline = NetworkState.isDownloadAllowed();
                boolean isConnectedToWifi = NetworkState.isWifi();
                // With a bound audio service, the pass also marks the current item's play state.
                // When this list is not the service's, current is AudioItem.empty() and
                // isPlaylistCurrent is false, so no row is marked as playing.
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checking before each item lets onStop's cancel end the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A cached entry whose file is gone is unmarked. A DOWNLOADED
                                // entry becomes cached when its file exists and returns to NONE
                                // when it does not. Both changes set listUpdated.
                                if (item.cached) {
                                    /* Make sure file exists on disk. */
                                    boolean fileOnDisk = false;
                                    if (isOnline) {
                                        if ((activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            File file = new File(activity.cacheService.getFilePath(item.fileName));
                                            fileOnDisk = file.exists();
                                        }
                                    }
                                    if (!fileOnDisk) {
                                        activity.cacheService.markCached(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    /* Make sure file exists on disk. */
                                    boolean fileOnDisk = false;
                                    if (isOnline) {
                                        if ((activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            File file = new File(activity.cacheService.getFilePath(item.fileName));
                                            fileOnDisk = file.exists();
                                        }
                                    }
                                    if (fileOnDisk) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued items are downloaded only when they are remote and not a
                                // live stream.
                                if (isConnectedToWifi && (status == CacheItem.CacheState.QUEUED)) {
                                    /* Download media that is queued. */
                                    if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistCurrent) || (!isCurrentItem)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other state, continue leaves its cache status untouched.
                            if (isPlaylistCurrent && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no play states
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.cached) {
                                /* Make sure file exists on disk. */
                                boolean fileOnDisk = false;
                                if (isOnline) {
                                    if ((activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        fileOnDisk = file.exists();
                                    }
                                }
                                if (!fileOnDisk) {
                                    activity.cacheService.markCached(uri, false);
                                    listUpdated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                /* Make sure file exists on disk. */
                                boolean fileOnDisk = false;
                                if (isOnline) {
                                    if ((activity.cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        fileOnDisk = file.exists();
                                    }
                                }
                                if (fileOnDisk) {
                                    activity.cacheService.markCached(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listUpdated = (Boolean) result;
            // Nothing is redrawn when the task was cancelled or changed no entry.
            if (!isCancelled()) {
                if (listUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is kept for saving even when
        // the title view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int options) {
        String title;
        switch (options) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + options);
        }
        return title;
    }

    /**
     * Each failed check ends with a long toast. The checks run in order: external storage mounted,
     * a playlist present, a valid index with an item, not a live stream, and a voice-capable
     * device for the phone ringtone type. Only then are the item, the playlist folder and the type
     * sent to SetRingtoneService.
     */
    private void setRingtoneFor(int index, int options) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(options)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        /* Inform user if item is a live stream, which can't be set as a ringtone. */
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(options)), Toast.LENGTH_LONG).show();
            return;
        }
        /* Inform user if trying to set a ringtone for a phone on a device without a phone. */
        if (!hasVoicePhone() && (options == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        /* Hand the item to the ringtone service. */
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", options);
        startService(intent);
    }

    /**
     * Sets the screen list's current index first, then takes the item from the adapter; nothing
     * more happens when the adapter, the item or the service is missing. The service then gets the
     * list and a play intent carrying the index.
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
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes the next refreshPlaybackUi look the view up again
                // and rewrite the title from the service.
                trackTitleView = null;
                /* Bind to service, if necessary. */
                if (!serviceBound) {
                    bindRequested = true;
                    // The play intent is reused as the bind intent.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Logs a play event under the activity type and name.
        Analytics.logEvent("Radio", "Play", "Radio265007");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index, and its group id selects the action: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
        // back. The ringtone entry also needs a voice-capable device, and a null item gets a
        // generic header and no info entry.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            /* Set the title for the context menu. */
            if (item != null) {
                menu.setHeaderTitle(item.title);
                /* Add a menu item to display the track information. */
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasVoicePhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The row index comes back as the item id, and -1 goes to the superclass. For groups 1 to 3,
     * write-settings access is checked before storage. Example: group 2 on Android 6.0 or later
     * without that access goes to requestWriteSettingsPermission(2, row), then the system screen,
     * then onActivityResult, then requestStoragePermissionAndSet(2, row), and finally
     * setRingtoneFor(row, TYPE_NOTIFICATION).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent sendIntent = null;
                boolean listChanged = false;
                // break groups leaves the outer switch and reaches the final return true. A plain
                // break inside the inner switch, as in groups 11, 14 and 15, leaves only the inner
                // switch, so a play event is logged before returning true.
                groups:
                switch (groupId) {
                    case 1:
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (canShare) {
                            /* Share this stream. */
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // An empty now-playing text falls back to the station name.
                                    String reaction = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlaying;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, reaction);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // Without a send intent, a toast has already explained why, and the
                            // outer break leads to return true.
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download with auto-play, only for remote items that are not live
                            // streams. A PlaylistManager intent that reloads the playlist file is
                            // wrapped in a PendingIntent. That is added to an AudioService play
                            // intent with the row index, playlist id, manager action prefix and
                            // title, which is itself wrapped for the cache service. Android treats
                            // PendingIntents that differ only in extras as the same, so each gets
                            // its own RequestCodes.next() code.
                            case 11: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        /* Get a unique ID for this request. */
                                        int requestCode = RequestCodes.next();
                                        Playlist autoPlayPlaylist = playlist;
                                        String autoPlayItemTitle = audioItem.title;
                                        /* Define the intent to start playback once the item is cached. */
                                        Intent autoPlayIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                        if (autoPlayPlaylist != null) {
                                            autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                                        }
                                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265007_PlaylistManager.getActionPrefix());
                                        if ((autoPlayItemTitle != null) && (!autoPlayItemTitle.isEmpty())) {
                                            autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", autoPlayItemTitle);
                                        }
                                        /* Ask the playlist manager to reload the playlist. */
                                        Intent loadIntent = Radio265007_PlaylistManager.createLoadIntent(this, "Radio265007_playlist.json");
                                        autoPlayIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                        if (pendingAutoPlayIntent != null) {
                                            // Uses the bound cache service when present; otherwise
                                            // it starts AudioCacheService with a DOWNLOAD intent
                                            // carrying the same auto-play PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no auto-play PendingIntent could be
                                        // created.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                // Queues a plain download, through the bound cache service or a
                                // DOWNLOAD intent with AUTOPLAY false.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        /* Start the cache service to download the file. */
                                        Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        /* Toggles between queued and none. */
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 14:
                            case 15:
                                // Both groups simply play the row.
                                playTrack(position);
                                break;
                            case 16:
                                // Pause and stop act only on the service's current row of this
                                // same playlist; other rows fall through to return true.
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Resets the row's stored progress to 0, stopping playback first
                                // when it is the service's current row, then redraws. If the
                                // adapter is missing, the method still ends with return true.
                                if ((audioService != null) && (playlist != null)) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.updateProgress(playlist.getUri(position), 0);
                                        }
                                        listChanged = true;
                                    } else if (cacheService != null) {
                                        cacheService.updateProgress(playlist.getUri(position), 0);
                                        listChanged = true;
                                    }
                                    if (listChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19: {
                                // Deletes the row's file from the cache, through the bound cache
                                // service or a DELETE intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            /* Delete this item from the file cache. */
                                            cacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        /* Delete this item from the file cache and download queue. */
                                        Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio265007");
                        return true;
                }
            } else if (playlist != null) {
                /* Show track information. */
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem tells onPrepareDialog which item to fetch info for when the
                    // loading dialog opens.
                    pendingItem = audioItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265007_activity_title);
    }

    /**
     * Builds a playlist with only path, source, the stored shuffle mode, repeat OFF and the class
     * name as id, and makes it the manager's current playlist. The manager then starts with the
     * resource array ids of the track files, titles, descriptions and types, and is asked to save
     * after expanding. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio265007_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio265007/radio_playlist_1041433_437239_265007";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // tell the playlist manager what the playlist should be
        Radio265007_PlaylistManager.setCurrentPlaylist(builder.build());
        // file details
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265007_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265007_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265007_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265007_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265007_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the listIndex saved by savePlaylistState. Auto-play follows the same rules as
     * onServiceConnected. With no service yet, the auto-play fields are left for
     * onServiceConnected to consume.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265007);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSame))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSame))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the share text for a row. With a title, any artist, album and year that are present
     * follow in parentheses, and a remote item adds its uri; without a title, the uri alone is
     * used. For title Song, artist A, year 1999 and remote uri U, the text is "Song (A, 1999) U",
     * then placed into the listening_to string. A null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String albumYear = audioItem.year;
                text = title;
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasYear = ((albumYear != null) && (albumYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum) {
                            text += ", " + albumName;
                        }
                        if (hasYear) {
                            text += ", " + albumYear;
                        }
                    } else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", " + albumYear;
                        }
                    } else if (hasYear) {
                        text += albumYear;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Codes 1 to 3 set the matching sound type for pendingTrackIndex only when the first result is
     * granted; other codes go to the superclass. The pending values are cleared in every case, so
     * a denial ends the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; write access is checked again directly.
        // When it is granted and a request is pending, the chain continues with the storage
        // permission step.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                /* Called from long-press context menu. */
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request, then asks the user in a dialog. OK opens the system write-settings screen
     * for this package with REQUEST_CODE_CAN_WRITE_SETTINGS, while cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        /* Ask the user to grant the WRITE_SETTINGS permission in the system settings. */
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        /* The user denied permission. */
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /* No run-time permissions before Android 6.0. */
            return true;
        }
        // On Android 6.0 and later, write access is whatever the system reports for this app.
        return Settings.System.canWrite(this);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTimeText(String text) {
        // The view is looked up on first use; if it is missing, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes this screen's list the manager's current playlist before starting the save, naming the
     * same file that loadPlaylist and expandPlaylist pass.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.action.SAVE", null, this, Radio265007_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265007_playlist.json");
        Radio265007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service holds the same playlist as this screen. Receivers, buttons and
     * refreshes use it to tell this station apart from another one playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the screen list's current index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio265007");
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
                // Previous and next go to the service when it is playing this list. Otherwise only
                // the screen's own index moves and the rows redraw; with no list, a toast appears.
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a list without a mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265007_activity_title);
        // The control bar comes from a ViewStub; if inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The layout must provide this view, since several methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores the track info and menu state saved in onSaveInstanceState. A saved pending
        // item marks track info as pending, which affects the load's maximum age below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation does not replay a
            // track.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // autoPlayPending is true for a fresh start that was not launched from a notification.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from the saved file with the
        // refresh action enabled. The maximum age is 86400000 ms (24 hours), or 0 when track info
        // is shown or pending. A non-expandable list is built straight from the resource arrays.
        // When the manager is busy, a later broadcast supplies the list, and only the flags and
        // spinner are set here.
        if (!Radio265007_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265007_track_types, R.array.Radio265007_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio265007/radio_playlist_1041433_437239_265007";
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this, R.array.Radio265007_track_files,
                        R.array.Radio265007_track_titles, R.array.Radio265007_track_descriptions,
                        R.array.Radio265007_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio265007_track_types,
                        R.array.Radio265007_track_files);
            }
            if (Radio265007_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 equals 0xffffffff as an int, so applyToolbarTheme takes its theme lookup branch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and
        // OK or cancel clear showingTrackInfo. Cancelling the loading dialog cancels the running
        // task and removes the dialog, but only when a task is recorded.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar or removed depending on showShareAction. Refresh is kept
        // only when refreshNeeded, and a spinner start requested before the menu existed is
        // replayed here.
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops the service reference; unbinding already happened
        // in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                /* Save the list position, then rebuild the playlist. */
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265007");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu entries need a playlist; without one, the superclass gets the item.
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
                String reaction = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, plus the uri of a remote current item. Next comes the screen
                // list's current item, then the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track)))) {
                        reaction = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (reaction.length() > 0) {
                            reaction += " ";
                        }
                        reaction += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    reaction = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (reaction.length() == 0) {
                    reaction = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, reaction);
                startActivity(sendIntent);
                handled = true;
                break;
            }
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass.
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
        // Saves the scroll position and current track each time the screen leaves the foreground.
        savePlaylistState();
        isRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog is filled only while showingTrackInfo is set. Each section
        // (artist, album, year, stream status and description) is shown with its heading and line
        // only when its text is non-empty. An empty title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        /* Restore the saved scroll position. */
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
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
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // The request kind follows the item. Live streams ask the stream for its status, asset
            // items are opened from the app's assets, and anything else goes through
            // RemoteInfoTask. Every callback removes this loading dialog before the track info
            // dialog shows.
            final AudioItem loadingItem = pendingItem;
            if (loadingItem != null) {
                if (loadingItem.type.isLiveStream()) {
                    // A live stream is queried only when isNewHtml accepts its uri; otherwise the
                    // dialog opens at once with StreamInfo.empty().
                    if (isNewHtml(loadingItem.uri)) {
                        pendingItem = loadingItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfoDialog(loadingItem, info);
                            }

                            @Override
                            public void onError(String badHtml, int state) {
                                // Only states -3 and -1 store the HTML.
                                if (state == -3 || state == -1)
                                    lastBadHtml = badHtml;
                            }
                        });
                        // Recorded so that cancelling the loading dialog can cancel the request.
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{loadingItem.uri});
                        return;
                    }
                    showTrackInfoDialog(loadingItem, StreamInfo.empty());
                    return;
                }
                pendingItem = loadingItem;
                // Shared by the asset and remote tasks. It clears the task references, then
                // through the handler replaces the loading dialog with the info dialog. Artist,
                // album and year come from the info, or are empty strings when the info is null.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                                trackInfoTitle = loadingItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoDescription = loadingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (loadingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = loadingItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when the folder is
                        // non-empty; folder tracks and uri a.mp3 give tracks/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, without
                        // metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(loadingItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{loadingItem.uri});
                return;
            }
            // With no pending item, only the loading dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, and SAVED reloads the file with a 24 hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265007_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        // Keys match those read in onCreate. The scroll position is written only while the dialog
        // is showing; otherwise onCreate's default of 0 applies.
        if (pendingItem != null) {
            save.putParcelable("GettingTrackInfo", pendingItem);
        }
        save.putString("LastBad7Html", lastBadHtml);
        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        /* Save current scroll position so that we can restore it after UI change. */
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        save.putBoolean("NeedRefreshAction", refreshNeeded);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        /* Bind to the audio service so we can get current status. */
        if (!serviceBound && (!bindRequested)) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        /* Register for broadcasts from service. */
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        /* Register to receive notifications about ringtones. */
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        /* Register for broadcasts from playlist manager. */
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265007.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date if the service is already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        /* If nothing else is saving the playlist, then we should. */
        if (playlistExpandable && (!Radio265007_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        /* Stop the cache update task. */
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Polling stops on both views because progressRunnable may be posted on either.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Cached views are cleared so they are looked up again, and the next refreshPlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view to show progress. When the menu does not exist
        // yet, it records the request in progressWhenReady instead.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            /* Start once the refresh action exists. */
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears progressWhenReady even without a menu item, so a recorded start is dropped too.
        progressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleTextColor) {
        // A swatch value of -1, which equals 0xffffffff, leaves the toolbar color and control bar
        // unchanged.
        if (vibrantColor != 0xffffffff) {
            toolbarColor = vibrantColor;
            /* Tint the controls bar with the swatch color. */
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(vibrantTitleTextColor);
    }

    /**
     * Picks normalColor and accentColor, then tints the play, pause and stop icons with SRC_IN and
     * sets the title and time text colors. Passing 0xffffffff, as onCreate does with -1, reads the
     * text color from the toolbar theme. If that theme attribute is absent, normalColor keeps its
     * previous value, 0xdfffffff on first use.
     */
    private void applyToolbarTheme(int vibrantTitleTextColor) {
        /* Without a swatch color, use the toolbar theme's text color. */
        if (vibrantTitleTextColor == 0xffffffff) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                vibrantTitleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                normalColor = vibrantTitleTextColor;
            }
        } else {
            normalColor = vibrantTitleTextColor;
        }
        accentColor = normalColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), normalColor);
        }
        /* Recolor play button. */
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        /* Recolor pause button. */
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        /* Recolor stop button. */
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
