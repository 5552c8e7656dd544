/*
 * Runs a radio screen that lists playlist tracks and drives an AudioService, which is bound in
 * onStart and unbound in onStop. The playlist is either built at once from resource arrays or
 * loaded and expanded by Radio265012_PlaylistManager. The manager's broadcasts reach
 * PlaylistManagerReceiver, which replaces the shown playlist and syncs it to the service. Player
 * state flows back through onServiceConnected and AudioServiceReceiver into refreshPlaybackUi, the
 * play and pause toggle, a one-second position poll and a time text that blinks while paused. Row
 * menus lead to ringtone setting, sharing, track info dialogs and cache downloads; the ringtone
 * choice waits in pendingRequestType and pendingTrackIndex through a write-settings then storage
 * permission chain.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves as its own button click listener and as the adapter's item-click and context-menu
 * listener. updateRecyclerView passes this three times to the AudioListAdapter constructor, and
 * onCreate registers it on the play, pause and stop buttons. Track taps therefore end in
 * onItemClick, row menus in onCreateItemContextMenu and onContextItemSelected, and button presses
 * in onClick.
 */
public class Radio265012 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch background color. onToolbarSwatchReady stores it only when the color
     * passed is not -1, and also paints it onto the music controls layout.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it under StatusText and onCreate reapplies it.
     * AudioServiceReceiver compares it with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;
    /**
     * Bound player service, filled in by playerConnection. It can be null before the first
     * connection and after onDestroy, so nearly every use checks it first. onServiceDisconnected
     * clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * The three local receivers are created and registered in onStart only while their field is
     * null. onStop unregisters them and nulls the fields, so each is registered at most once per
     * visible period.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection when the cache service connects. cachedFileExists needs it, and the
     * cache actions in onContextItemSelected fall back to explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager used for all three receivers; obtained in onCreate before onStart
     * registers anything.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background pass does not outlive the visible screen.
     */
    private Radio265012.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog searches it for the
     * text fields and onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. showTrackInfo fills these fields and onPrepareDialog copies them
     * into the dialog. onSaveInstanceState and onCreate carry them across recreation, so a shown
     * dialog reappears with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GettingTrackInfo, and a restored
     * non-null value counts as showing track info in onCreate. onPrepareDialog for dialog 3 reads
     * it to pick the loader.
     */
    AudioItem pendingTrackItem;
    /**
     * Background loader started by onPrepareDialog for dialog 3. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo when results
     * arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it may be written off the UI thread and read on it. hasNewHtml treats an
     * item URI equal to this value as not worth querying again. It is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by Radio265012_PlaylistManager. It decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the playlist and the service are available. It is set
     * only for a fresh creation not started from a notification, and cleared after the first
     * attempt in onServiceConnected or updateRecyclerView.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu is not built yet or the action
     * was removed. showRefreshProgress and hideRefreshProgress expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it once the item is available; saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows track info. Both the OK button and cancelling clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be the very instance the service holds, after
     * onServiceConnected adopts the service's copy, or a separate object. setShuffleMode and
     * syncServicePlaylist therefore update both.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingCacheRequest;
    /**
     * The view references below are looked up lazily on first use, so methods tolerate layouts
     * that lack a given view. onStop nulls seekBar and trackTitleView.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName when a share has no text of its own.
     */
    int fallbackNameId = -1;
    /**
     * Permission flow state: the ringtone request type (1 to 3) and the track index, waiting for a
     * dialog, a settings screen or a permission result. -1 in either means nothing is pending, and
     * every exit of the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType defaultPlayerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterward.
     */
    private Toast toast = null;
    /**
     * Control colors. applyToolbarColor overwrites both during onCreate and again when the toolbar
     * swatch is ready.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarting
     * is set when a bind is issued and keeps onStart from binding twice while the first bind is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu entries and the share action. They gate both the menu
     * entries offered and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the current-time view; the blink runnable flips it on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run there rather than on a loader thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh creation, or -1. It takes precedence
     * over autoPlayOnStart. Whichever of onServiceConnected and updateRecyclerView runs with both
     * playlist and service present consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the player service bound in onStart and playTrack. On connect it reconciles
     * which playlist object the activity and the service share, then carries out any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeShown();
            // Brings the title, time text and play or pause buttons up to date for a service that
            // may already be playing this playlist.
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time that onStop
            // stopped.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service already holds a non-empty list, the activity adopts the service's
            // instance only if it is the same playlist, so the current index and player state
            // match what is playing. A different playlist is left alone in the service. An empty
            // or missing service playlist is replaced by the activity's.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off of the playlist to the service sets playerType to 3, the
                        // same value sent as the PLAYER_TYPE extra by onStart and the play button.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // Computed after the hand-off above, so it reflects the service's playlist as it
                // now stands.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, playback starts when the service is
                    // stopped, or when it is paused on a different playlist. Example: service
                    // paused on this same playlist, autoPlayTrack 2: nothing is started, so the
                    // user's paused track is kept.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are consumed even when nothing was started. The return skips
                    // the autoPlayOnStart branch, so only one track is requested.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without an explicit track, a fresh start plays the first track under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. Connecting selects the cache file and requests the
     * per-screen cache data; disconnecting drops any pending cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265012_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
            isAudioCacheEnabled();
        }
    };
    /**
     * Blink timer for the current-time text while paused. Each tick applies the visibility given
     * by timeVisible and then flips it, so the text alternates between shown and hidden.
     * stopTimeBlink ends the timer and leaves the text visible.
     */
    private BlinkTimer progressRunner =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });
    /**
     * Polls the service position once per second while it plays. It reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the chain without an explicit removal.
     * refreshPlaybackUi starts it, and onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no known position. The seek bar still receives it, while the text
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the time text alone shows progress, and the next tick is
                // posted on the time view instead.
                isTimeShown();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the listening_to sentence for an item. With a title, any non-empty album, artist and
     * year are appended in that order in parentheses, separated by commas. Without a title the URI
     * alone is used. Example: title Song, empty album, artist Band, year 1999 gives Song (Band,
     * 1999). The result always passes through the listening_to format, even when the description
     * is empty or the item is null.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String detail = title + " (";
                    if (hasAlbum) {
                        detail = detail + album;
                        if (hasArtist) {
                            detail = detail + ", " + artist;
                        }
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasArtist) {
                        detail = detail + artist;
                        if (hasYear) {
                            detail = detail + ", " + year;
                        }
                    } else if (hasYear) {
                        detail = detail + year;
                    }
                    title = detail + ")";
                }
                // Remote items append their URI after one space; other items keep the title alone.
                description = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It stores the request before
     * any asynchronous step. It then either explains and asks through a dialog, asks directly, or,
     * when storage permission is already granted, sets the sound at once. The request code sent to
     * the system equals requestType, which onRequestPermissionsResult maps back to the same sound
     * type.
     */
    private void handleStoragePermission(final int requestType,
                                         final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system says one should be shown; its
            // positive button issues the same request using the stored pendingRequestType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio265012.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request, so a
                                        // later result or settings return cannot act on it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            // Request types map to sound types: 1 ringtone, 2 notification, and 3 alarm, which is
            // sound type 4, matching getRingtoneTypeName.
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio265012_PlaylistManager to load the saved playlist file, passing the largest
     * acceptable age in milliseconds; callers pass 86400000 (24 hours) or 0. The outcome is
     * handled as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver,
     * the latter falling back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.action.LOAD",
                                  null, Radio265012.this, Radio265012_PlaylistManager.class);
        loadIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio265012_playlist.json");
        loadIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Receives the fetched info for an item and clears the pending fetch. On the handler's thread
     * it closes the progress dialog and opens the track info dialog. Artist, album and year are
     * reset to empty, so onPrepareDialog hides them. Stream figures go into trackInfoShoutcast,
     * which stays empty, and so hidden, when there is no stream info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String separator = "";
                    // StreamInfo.empty() is compared by identity, as the marker for "no stream
                    // info".
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        separator = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line,
                        // for example Station, an empty line, then Song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + separator + separator
                                            + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The separator variable is reused to build the stream report: status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        // Status counts as online for any non-zero value.
                        separator = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                separator + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners,
                                                          info.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners,
                                                          info.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = separator;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info always opens scrolled to the top; only a restored dialog keeps an
                    // older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object. It then persists the enum name under PLAYLIST_MODE, where
     * getShuffleMode reads it first. The toast appears only for a non-empty message; the options
     * menu passes null to change silently.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode for repeat. The service is told through setRepeatMode, the
     * activity's playlist is updated directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Builds a two-button dialog where OK and Cancel share one click listener, so each listener
     * branches on which. The cancel listener covers dismissing by back or an outside touch, which
     * fires no click.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();

    }

    /**
     * Shows pause only while playing and only when the service's playlist is this one; otherwise
     * play is shown. The two buttons always get opposite visibility, so when both exist exactly
     * one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }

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

    // Fixed settings of this radio screen.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service resolves for that name. It is static with an explicit activity because
     * CacheSyncTask calls it with its own activity reference.
     */
    private static boolean cachedFileExists(Radio265012 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is still null,
     * every non-null URI passes. onPrepareDialog uses it to choose between querying a live stream
     * and showing empty stream info directly.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on systems that gate system-settings writes. It records the
     * pending request and, on OK, opens the write-settings screen with request code 50.
     * onActivityResult then resumes with handleStoragePermission or clears the request.
     */
    private void showWriteSettingsDialog(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.example.radio.al.alam"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without disturbing what it plays.
     * When the service's playlist does not match the activity's current one, the new playlist is
     * handed over only if it is the same playlist as the service's. Its current index is then set
     * to the track the service is on. The player state is copied over before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays some other playlist, so it keeps that playlist and
                        // nothing is handed over.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item is the service's
                    // current item. Otherwise the player's item is searched in the new playlist by
                    // item, then by URI. Example: index 3 names a different item than the one
                    // playing, which sits at position 5 of the new list, so 5 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One toast is reused, so a new message replaces the shown text instead of queueing behind it.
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

    private static boolean isTimeShown() {
        return true;
    }

    /**
     * Sets the control colors. -1 means use the text color of the toolbar theme, found through the
     * toolbar_theme attribute; a theme id of 0 leaves textColor unchanged. tintColor starts as
     * textColor and is replaced by the theme's accent lookup when that theme exists. The play,
     * pause and stop icons are filtered with SRC_IN so their shapes take textColor, and the title
     * and time text take it too.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId =
                    ThemeUtils.getThemeResId(this,
                                   R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int toolbarThemeId =
                ThemeUtils.getThemeResId(this,
                               R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeId),
                            textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor,
                                       PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony for type 1. Each failure shows a long toast. Only an item that passes every
     * check reaches SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Environment.MEDIA_MOUNTED is the string mounted, meaning external storage is available
        // for reading and writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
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
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without it.
                    if (!isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays a track through the service. The index is stored in the activity's playlist first, so
     * the list can reflect it even when the service is absent. When the adapter has an item at
     * that index and a service reference exists, the playlist is handed over with auto-play off. A
     * play intent carrying TRACK_INDEX is then started, which keeps the service running beyond the
     * binding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi fetch the service's
            // now-playing text again.
            trackTitleView = null;
            // A service reference can outlive a disconnect, so an unbound activity rebinds with
            // the same intent and lets onServiceConnected refresh the display. A bound one
            // refreshes now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved across recreation
     * even when the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException. setAsRingtone is the only caller, and it receives 1,
     * 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through Radio265012_PlaylistManager. A seed
     * playlist is stored as the manager's last playlist, with the screen's path, the current
     * shuffle mode, repeat off and the class name as id. The EXPAND intent names the four resource
     * arrays and asks for saving afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265012_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio265012/radio_playlist_1041433_437239_265012";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio265012_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265012_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265012_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265012_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265012_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265012_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and later only swapping
     * its playlist, and restores the saved scroll position. It then runs the same auto-play rule
     * as onServiceConnected. Both places are needed because the playlist and the service can
     * become available in either order; whichever arrives second finds both present and consumes
     * the request.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio265012));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by saveListPosition; it is 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request there is nothing to consume.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Mode settings live in this named preferences file, separate from the activity-private
     * preferences holding listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode by priority: the stored PLAYLIST_MODE name, then the activity's
     * playlist, then the service, then SEQUENTIAL. A stored name must match a ShuffleMode
     * constant, since valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Stores the first completely visible row, plus the playlist's player state and current index,
     * in the activity-private preferences. It is called from onPause and before a refresh, so
     * updateRecyclerView can scroll back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list, and is stored
            // as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ends the blink and forces the time visible, so it cannot stay hidden halfway through a
     * blink. It does nothing until the time view has been found.
     */
    private void stopTimeBlink() {
        if (progressRunner != null && timeCurrentView != null) {
            progressRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (Marshmallow), writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean isPhone() {
        // phone is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner later. After a successful
     * expansion, refreshSpinning is false.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Zeroes the seek bar, when the layout has one, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner when present and drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the title, time and buttons with the service, but only when the service plays this
     * playlist. The title is refreshed only when the cached title view is null, which happens
     * after playTrack or onStop. The position poll is removed before reposting, so repeated calls
     * keep a single one-second chain instead of stacking several.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setLastPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.action.SAVE", null, this,
                Radio265012_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265012_playlist.json");
        Radio265012_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (progressRunner != null) {
            progressRunner.start();
        }
    }

    /**
     * Starts the tapped track and logs a Play event. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventCategory();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265012");
    }

    /**
     * Builds a row's menu. The item id carries the track index and the group id names the action:
     * 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes the same pairs. Track info is offered only for an existing
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265012_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent screens, from the activity_000_classes array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * showWriteSettingsDialog. If the grant is now present and a request is still pending, the
     * flow continues with the storage permission step; without the grant the request is dropped.
     * Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Handles the control buttons. Play, pause and stop do nothing while the service reference is
     * null. Previous and next go through the service when it plays this playlist; otherwise they
     * only move the activity's playlist cursor and redraw the list. The shuffle indicator toggles
     * between SEQUENTIAL and SHUFFLE. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist over first and sends the current index, or 0 without
                    // a playlist, so the service plays the track the list shows.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio265012");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without service playback the cursor moves locally, and the next play press
                    // starts from there.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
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
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The current mode comes from getShuffleMode, so a stored preference outranks
                    // the playlist's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF, so the first press turns on
                    // single-track repeat.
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
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Acts on a row menu choice. The item id is the track index; -1 goes to super. Group 6 opens
     * the progress dialog whose preparation starts the info fetch. Groups 1 to 3 run the ringtone
     * flow, asking for write-settings access first and storage access second. Group 4 shares the
     * item's description. Groups 11 to 19 control downloads, playback and cached progress. Every
     * group except unknown ones in the inner default returns true, even when its preconditions
     * fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheChanged = false;
                groups: switch (groupId) {
                    case 1:
                        // The write-settings check comes first. Without the grant, the dialog
                        // leads to the settings screen and onActivityResult resumes; with it,
                        // handleStoragePermission proceeds directly.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(1, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, itemId);
                                return true;
                            }
                            showWriteSettingsDialog(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    // An empty description falls back to the station name from
                                    // fallbackNameId.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            StationNames.getName(this, fallbackNameId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Group 11 downloads the item and plays it when done. It builds a
                                // play PendingIntent carrying the track index, player type 3, the
                                // playlist id, the manager's action prefix, the title when present
                                // and a second PendingIntent that reloads the playlist file. This
                                // goes to the cache service, or to an explicit DOWNLOAD intent
                                // with AUTOPLAY set when that service is not connected. Live
                                // streams and items that are not downloadable are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable()
                                                && !selected.type.isLiveStream()) {
                                            // Separate request codes from RequestCodes.next keep
                                            // this PendingIntent distinct from ones created
                                            // earlier with the same action, since PendingIntent
                                            // matching ignores extras.
                                            int requestCode = RequestCodes.next();
                                            Playlist itemPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                            if (itemPlaylist != null) {
                                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                                        itemPlaylist.id);
                                            }
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio265012_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio265012_PlaylistManager.createLoadIntent(this,
                                                    "Radio265012_playlist.json");
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(),
                                                            loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent(
                                                        "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 queues a download without auto-play, through the
                                // connected cache service or an explicit DOWNLOAD intent.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable()
                                                && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selected.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 13 cancels a download and needs the connected cache
                                // service.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both play the track. They and group 11 leave
                                // through the inner switch, so the Play event below is logged for
                                // them.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Groups 16 and 17 pause or stop only when the row is the current
                                // track of the playlist the service is playing.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(pauseIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(stopIntent);
                                        return true;
                                    }
                                    break groups;
                                // Group 18 resets the track's stored progress to 0, stopping
                                // playback first when it is the current track. The list is then
                                // redrawn so the reset shows.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.stopPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            cacheChanged = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                            cacheChanged = true;
                                        }
                                        if (cacheChanged) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Group 19 deletes the cached copy, through the service or an
                                // explicit DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteItem(selected.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent(
                                                    "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI",
                                                    selected.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Reached only by the plain break statements of the inner switch,
                            // which groups 11, 14 and 15 use.
                            getEventCategory();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio265012");
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is stored before showDialog(3) because onPrepareDialog reads
                    // pendingTrackItem to choose and start the loader.
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views, restores saved state, decides on auto-play and obtains the playlist.
     * Either the playlist manager is asked to load or expand it, and the list fills when its
     * broadcast arrives, or a non-expandable list is built straight from the resource arrays and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Obtained here because onStart registers the receivers with it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio265012_activity_title);
        // Swaps the radio controls layout into the stub. If nothing inflates, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own root id unchanged.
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
        // The layout must provide the recycler, since this setup and later list updates use it
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean autoPlayDefault = false;
        boolean restoringTrackInfo;
        // When restoring state, any saved track info or a pending info fetch marks the screen as
        // restoring track info, which changes the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play requests are honoured only on a fresh creation, so recreation after a
            // rotation does not restart playback.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // autoPlayDefault is false, so this is true only for a fresh creation not opened from a
        // notification.
        autoPlayOnStart = bundle == null && !fromNotification ? true : autoPlayDefault;
        // When the manager is idle, an expandable list is loaded with a 24-hour (86400000 ms) age
        // limit, or a limit of 0 while restoring track info. A fixed list is built here instead,
        // with the screen's path, the stored shuffle mode, repeat off and the class name as id.
        if (!Radio265012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265012_track_types,
                    R.array.Radio265012_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio265012/radio_playlist_1041433_437239_265012";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio265012_track_files,
                        R.array.Radio265012_track_titles,
                        R.array.Radio265012_track_descriptions,
                        R.array.Radio265012_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateRecyclerView();
            }
        } else {
            // While the manager is busy, its coming broadcast supplies the playlist. Only a fresh
            // creation recomputes expandability, and a running expansion shows the spinner.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio265012_track_types, R.array.Radio265012_track_files);
            }
            if (Radio265012_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // window is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady supplies a title
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, and both its OK button and cancelling clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs stops the
     * fetch and removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog
     * starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When share is enabled it is always shown as an action with its icon; otherwise it is
     * removed. The refresh item is kept only when the playlist can be expanded, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the item and service references, so callbacks arriving
     * later find nothing pending.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Repeat choices need a playlist and otherwise fall to super.
     * Share builds its text from the service's now-playing text plus a remote item's URI, or from
     * describeItem for the playlist's current item, and falls back to the station name. The
     * shuffle choices change the mode yet leave handled false, so super still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the list is rebuilt, so
                    // updateRecyclerView can restore it.
                    saveListPosition();
                    expandPlaylist();
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio265012");
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is not shared as a title.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to,
                            StationNames.getName(this, fallbackNameId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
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
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the screen loses focus, and clears configRetained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty, and hidden otherwise.
        if (id == 2) {
            // Fills dialog 2 from the trackInfo fields; the title falls back to
            // track_has_no_title.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // new text is laid out; before layout, the content height may not yet
                        // allow scrolling that far.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // For dialog 3, chooses the fetch for pendingTrackItem. A live stream with a new URI
            // gets a StreamInfoTask, and a live stream equal to lastBadHtml shows empty stream
            // info at once. An asset gets an AssetInfoTask on its file descriptor, and any other
            // item a RemoteInfoTask. The callbacks receive this activity and the item. With no
            // item, a no-info task is posted.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Radio265012StreamInfoCallback callback = new Radio265012StreamInfoCallback(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                Radio265012TagInfoCallback callback = new Radio265012TagInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist's folder when it has one. Example: folder
                        // music and URI a.mp3 give music/a.mp3; with no folder the path stays
                        // a.mp3.
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio265012TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio265012NoTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission. The track index is read from
     * pendingTrackIndex, because the result does not carry it. Only an explicit grant proceeds,
     * since grantResults can be empty. Pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 1;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 2;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 4;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            default:
                // Other request codes belong to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning from the background with an expandable playlist, an expanded list is expanded
     * again, and a saved one is reloaded with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio265012_PlaylistManager.getStatus(this);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and refresh flags under the keys onCreate reads. The scroll
     * offset is measured from the live dialog only while it is shown; otherwise no offset is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and player type 3 unless it is bound or a bind
     * is already pending. It then registers the three receivers and refreshes the playback
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        defaultPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts; the playlist receiver listens for loaded, not loaded, saved, expanded and
        // error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache pass, unbinds, unregisters the receivers and stops the blink, the poll and
     * the spinner. The cached title view and seek bar are dropped, so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio265012_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        stopTimeBlink();
        // The poll may be posted on either view, so both are cleared.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar's extracted colors: a background other than -1 paints the controls, and
     * the title color drives applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns player broadcasts into UI changes, but only while the service plays this playlist.
     * State names go through PlaybackState.valueOf, so a missing or unknown name throws. Preparing
     * shows the now-playing text with pause and a zeroed time. Stopped resets progress and clears
     * a real title. Playing refreshes the display and restarts the poll. Paused starts the blink.
     * The list is redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra(
                        "com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The no_track placeholder is kept; any other title is cleared when
                        // playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeShown();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts set the time text directly, using 0 when the extra is missing.
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                    return;
                }
                isTimeShown();
                int seekPosition = intent.getIntExtra(
                        "com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                setCurrentTimeText(
                        TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String newNowPlayingText = intent.getStringExtra(
                        "com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A new text that arrives while the service is
                // stopped becomes empty, unless the title shown is already no_track.
                if (newNowPlayingText != null && newNowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newNowPlayingText = "";
                    }
                } else {
                    newNowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(newNowPlayingText);
                return;
            }
            // Only an ERROR broadcast reaches the body; it shows the error message as the title
            // when one is present.
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorTitle =
                        intent.getStringExtra(
                                "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies Radio265012_PlaylistManager results. A loaded or expanded playlist replaces the
     * shown one, keeping the current repeat mode and the resolved shuffle mode. It is then synced
     * to the service, shown and, after a load, saved again. A missing saved playlist triggers an
     * expansion. An expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setAudioServicePlaylist = false;
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Checked before the playlist is replaced, because it compares the service's list
                // with the one shown until now. A service without a playlist also takes the new
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Radio265012.this.playlist))) {
                    setAudioServicePlaylist = true;
                }
                // Repeat mode is kept from the playlist shown so far. Shuffle mode comes from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio265012_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // A loaded playlist is saved again; an expansion already asked for saving
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeShown();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Radio265012.this.playlist))) {
                    setAudioServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio265012_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    if (setAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio265012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for an unknown status name; only ERROR_EXPANDING
                // has an effect here.
                String status =
                        intent.getStringExtra(
                                "com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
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
            isAudioCacheEnabled();
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback. For
     * every playlist item the cache knows, a cached flag without its file is dropped, and a
     * finished download is marked cached or reset to NONE. When the player service is known,
     * queued items are queued for download if allowed, stale PLAYING or STREAMING states become
     * STOPPED, and the current item gets PLAYING, STREAMING or PAUSED. The Boolean result says
     * whether anything changed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265012 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isListChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files count as present only when storageReady, taken from NetworkState.isWifi(),
                // is true and cachedFileExists finds them.
                boolean storageReady = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel issued in onStop
                    // ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            AudioCacheService cacheService = activity.audioCacheService;
                            if (cacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && cachedFileExists(activity, cacheItem.fileName))) {
                                        cacheService.markCached(itemUri, false);
                                        isListChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                                   CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(activity, cacheItem.fileName)) {
                                        cacheService.markCached(itemUri, true);
                                    } else {
                                        cacheService.setItemStatus(itemUri,
                                                                          CacheItem.CacheState.NONE);
                                    }
                                    isListChanged = true;
                                }

                                // status is read from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                                   status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !currentlyPlaying)) {
                                    cacheService.setItemStatus(itemUri,
                                                                      CacheItem.CacheState.STOPPED);
                                    isListChanged = true;
                                }
                            }

                            // The item the service is on is marked by what the service reports:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // service leaves the state as it is.
                            if (isPlayingThisPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newStatus;
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemStatus(itemUri, newStatus);
                                    isListChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    isListChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the file checks run; a cached item whose file is
                    // present is skipped without changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            AudioCacheService cacheService = activity.audioCacheService;
                            if (cacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (storageReady && cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.markCached(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(activity, cacheItem.fileName)) {
                                        cacheService.markCached(itemUri, true);
                                    } else {
                                        cacheService.setItemStatus(itemUri,
                                                                          CacheItem.CacheState.NONE);
                                    }
                                }
                                isListChanged = true;
                            }

                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(isListChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled pass that changed something, and only while the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object isListChanged) {
            Boolean result = (Boolean) isListChanged;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
